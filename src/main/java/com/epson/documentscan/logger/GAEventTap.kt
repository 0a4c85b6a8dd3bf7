/*
 * Builds the tap analytics event from a button enum and a screen enum. It stores each constant's
 * prefecure() text under tap_button and tap_screen. For example, Search on Home yields
 * tap_button="Search" and tap_screen="Home".
 */
package com.epson.documentscan.logger

import com.epson.documentscan.logger.GADeclaration.DocScanButtunID
import com.epson.documentscan.logger.GADeclaration.DocScanGaEventName
import com.epson.documentscan.logger.GADeclaration.DocScanGaTapDimension
import com.epson.documentscan.logger.GADeclaration.DocScanScreenID

class GAEventTap(
    private var buttonID: DocScanButtunID,
    private var screenID: DocScanScreenID
) : GAEventBaseClass() {

    init {
        eventName = DocScanGaEventName.Tap.prefecure() + modeType
        createParam()
    }

    override fun createParam() {
        // Both arguments are non-null enums, so the two keys are always written with a non-empty
        // value.
        params.putString(DocScanGaTapDimension.buttonID.prefecure(), buttonID.prefecure())
        params.putString(DocScanGaTapDimension.screenID.prefecure(), screenID.prefecure())
    }
}
