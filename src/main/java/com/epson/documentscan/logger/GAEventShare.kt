/*
 * Builds the share analytics event from a page count and a file-format code. It fills params
 * during construction, so record() can be called right away.
 */
package com.epson.documentscan.logger

import com.epson.documentscan.logger.GADeclaration.DocScanGaEventName
import com.epson.documentscan.logger.GADeclaration.DocScanGaShareDimension

class GAEventShare(
    private var pages: Int?,
    private var scanFileFormat: Int?
) : GAEventBaseClass() {

    init {
        eventName = DocScanGaEventName.Share.prefecure() + modeType
        createParam()
    }

    override fun createParam() {
        // pages must be non-null, or construction throws.
        params.putInt(DocScanGaShareDimension.pages.prefecure(), pages!!)
        // The value is copied to a local so the null check smart-casts. Code 0 logs "Pdf", 1 logs
        // "Jpeg", any other code logs an empty string, and null logs null.
        val fileFormat = scanFileFormat
        params.putString(
            DocScanGaShareDimension.scanFileFormat.prefecure(),
            if (fileFormat != null) getSaveFileFormatString(fileFormat) else null
        )
    }

    private fun getSaveFileFormatString(fileFormat: Int): String {
        return when (fileFormat) {
            0 -> "Pdf"
            1 -> "Jpeg"
            else -> ""
        }
    }
}
