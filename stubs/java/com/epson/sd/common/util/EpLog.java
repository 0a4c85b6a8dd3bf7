/*
 * Replacement for the maker's logging library: writes to android.util.Log while debuggable is on.
 */
package com.epson.sd.common.util;

import android.util.Log;

public final class EpLog {
    private static final String TAG = "EpLog";
    private static boolean sDebuggable = false;

    private EpLog() {
    }

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }

    public static void v(String tag, String msg) {
        if (sDebuggable) Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (sDebuggable) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (sDebuggable) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (sDebuggable) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (sDebuggable) Log.e(tag, String.valueOf(msg));
    }

    /** A message under the library's own tag. */
    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }
}
