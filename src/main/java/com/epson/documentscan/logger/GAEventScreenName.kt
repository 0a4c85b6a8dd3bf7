/*
 * Builds a screen-name event whose name joins the ScreenName prefecure value with the inherited
 * modeType, and whose params hold the screen ID's prefecure value.
 */
package com.epson.documentscan.logger

import com.epson.documentscan.logger.GADeclaration.DocScanGaEventName
import com.epson.documentscan.logger.GADeclaration.DocScanGaScreenNameDimension
import com.epson.documentscan.logger.GADeclaration.DocScanScreenID

class GAEventScreenName(private val screenID: DocScanScreenID) : GAEventBaseClass() {
    init {
        eventName = DocScanGaEventName.ScreenName.prefecure() + modeType
        // screenID is already set here, because constructor properties are assigned before init
        // runs.
        createParam()
    }

    override fun createParam() {
        params
                .putString(DocScanGaScreenNameDimension.screenID.prefecure(),
                        screenID.prefecure())
    }

}
