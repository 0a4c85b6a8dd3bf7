/*
 * Base class for analytics events. Each subclass sets eventName and fills params in its own init.
 * Callers then invoke record(), which forwards both to EpApp.gaTracker when it exists.
 */
package com.epson.documentscan.logger

import android.os.Bundle

import com.epson.documentscan.EpApp
import com.epson.documentscan.util.GALog

abstract class GAEventBaseClass {

    lateinit var eventName: String
    val params = Bundle()

    private val DEVELOP_ID = "dev"
    private val RELEASE_ID = ""

    // Suffix appended to the event name
    val modeType: String get() = RELEASE_ID

    abstract fun createParam()

    fun record() {
        // Reading an uninitialized lateinit field would throw, so this check logs an error
        // instead.
        if (::eventName.isInitialized) {
            EpApp.gaTracker?.logEvent(eventName, params)
        } else {
            GALog.e("GAEventBase:", "The \"eventName\" is not initialized.")
        }
    }
}
