package com.epson.documentscan.logger

import android.content.Context
import android.os.Bundle

import com.epson.documentscan.common.ApplicationRecord
import com.epson.documentscan.util.GALog
import com.google.firebase.analytics.FirebaseAnalytics

/*
Common logic for Google Analytics.
 */
open class GaTracker(context: Context) {

    private var mContext: Context = context
    private val logtag = "Log_" + javaClass.simpleName
    private val mFirebaseAnalytics: FirebaseAnalytics

    init {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // Disabled by default
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(false)
    }

    /**
     *The transmission consent status is acquired and set.
     * @return true: Send agreement, false: Send not agreement
     */
    open fun isAnalyticsAgreement():Boolean {
        val agreement = ApplicationRecord
            .getInstance()
            .getUserSurveyValue(mContext)
        setAnalyticsAgreement(agreement)
        logcat("isAnalyticsAgreement get: $agreement" )

        return agreement
    }

    /**
     * Set the transmission consent status.
     */
    open fun setAnalyticsAgreement( value: Boolean ){
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(value)
    }

    /**
     * Send an event name and parameters if you agree to send Firebase(Google Analytics).
     *
     */
    fun logEvent( customevent: String, params: Bundle){
        if ( isAnalyticsAgreement() ) {
            logcat("logEvent: $customevent params: $params")
            mFirebaseAnalytics.logEvent( customevent,  params)
        }
    }

    open fun logcat(msg:String){
        GALog.d(logtag, msg)
    }

}
