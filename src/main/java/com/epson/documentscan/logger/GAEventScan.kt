/*
 * Builds the scan analytics event. Construction sets eventName from Scan plus modeType and fills
 * params at once, turning each numeric setting code into a label through private lookup functions.
 * After construction only record() needs calling.
 */
package com.epson.documentscan.logger

import com.epson.documentscan.logger.GADeclaration.DocScanGaEventName
import com.epson.documentscan.logger.GADeclaration.DocScanGaScanDimension

/**
 * The constructor values are read only once, by createParam in init. Changing the public vars
 * afterwards leaves params unchanged unless createParam runs again.
 */
class GAEventScan(
    private var modelName: String,
    private var pages: Int?,
    var scanSize: Int?,
    var scanResolution: Int?,
    var scanFileFormat: Int?,
    var scanSurfaceType: Int?
) : GAEventBaseClass() {

    init {
        // modeType reads a base-class field. That field is already set here because the superclass
        // constructor runs before this init.
        eventName = DocScanGaEventName.Scan.prefecure() + modeType
        createParam()
    }

    override fun createParam() {
        params.putString(DocScanGaScanDimension.modelName.prefecure(), modelName)
        // Precondition: pages must be non-null. Otherwise the !! throws during construction.
        params.putInt(DocScanGaScanDimension.pages.prefecure(), pages!!)
        // A null code stores a null string under the key, while an unmapped code stores an empty
        // string. For example, scanSize 205 is logged as "A5".
        params.putString(DocScanGaScanDimension.scanSize.prefecure(),
                        if (scanSize != null) {
                            getPaperSizeString(scanSize!!) as String?
                        } else {
                            null
                        })
        params.putString(DocScanGaScanDimension.scanResolution.prefecure(),
                        if (scanResolution != null) {
                            getResolutionString(scanResolution!!) as String?
                        } else {
                            null
                        })
        params.putString(DocScanGaScanDimension.scanFileFormat.prefecure(),
                        if (scanFileFormat != null) {
                            getSaveFileFormatString(scanFileFormat!!) as String?
                        } else {
                            null
                        })
        params.putString(DocScanGaScanDimension.scanSurfaceType.prefecure(),
                        if (scanSurfaceType != null) {
                            getFaceModeString(scanSurfaceType!!) as String?
                        } else {
                            null
                        })
    }


    private fun getFaceModeString(faceMode: Int): String {
        return when (faceMode) {
            100 -> "Singleside"
            200 -> "Doubleside"
            300 -> "Stitch"
            else -> ""
        }
    }

    /**
     * Codes 404 and 405 both map to "PlasticCard". Any code not listed returns an empty string.
     */
    private fun getPaperSizeString(action: Int): String {
        return when (action) {
            100 -> "Auto"
            204 -> "A4"
            205 -> "A5"
            206 -> "A6"
            208 -> "A8"
            303 -> "B5"
            304 -> "B6"
            401 -> "Legal"
            402 -> "Letter"
            403 -> "BizCard"
            404,
            405 -> "PlasticCard"
            else -> ""
        }
    }


    /**
     * The input code and the output text are different numbers. For example, 100 becomes "200" and
     * 300 becomes "600".
     */
    private fun getResolutionString(resolution: Int): String {
        return when (resolution) {
            100 -> "200"
            200 -> "300"
            300 -> "600"
            else -> ""
        }
    }


    /**
     * The same table is duplicated in GAEventShare, so both copies have to be edited together.
     */
    private fun getSaveFileFormatString(fileFormat: Int): String {
        return when (fileFormat) {
            0 -> "Pdf"
            1 -> "Jpeg"
            else -> ""
        }
    }

}
