/*
 * Forwards log calls to android.util.Log only while the private isDebug flag is true; it starts
 * false, so calls are dropped by default.
 */
package com.epson.documentscan.util

import android.util.Log

/**
 * Logクラス
 */
object GALog {
    /*** for Debug */
    private var isDebug: Boolean = false

    fun v(tag: String?, msg: String?) {
        // A null msg throws NullPointerException here, but only when isDebug is true; the
        // three-argument d passes msg unchecked.
        if (isDebug) Log.v(tag, msg!!);
    }

    fun d(tag: String?, msg: String?) {
        if (isDebug) Log.d(tag, msg!!);
    }

    fun d(tag: String?, msg: String?, tr: Throwable?) {
        if (isDebug) Log.d(tag, msg, tr);
    }

    fun i(tag: String?, msg: String?) {
        if (isDebug) Log.i(tag, msg!!)
    }


    fun w(tag: String?, msg: String?) {
        if (isDebug) Log.w(tag, msg!!);
    }

    fun e(tag: String?, msg: String?) {
        if (isDebug) Log.e(tag, msg!!)
    }
}
