/*
 * Wraps android.util.Log for the SDK, so that nothing is logged unless SMManager.DEBUG is true.
 */
package com.melvarel.sdk;

import android.util.Log;

/**
 * Logs through android.util.Log only while SMManager.DEBUG is set.
 */
class SMLog {
    static void d(String tag, String msg) {
        if (SMManager.DEBUG) {
            // String.valueOf passes the text "null" instead of a null message.
            Log.d(tag, String.valueOf(msg));
        }
    }

    static void i(String tag, String msg) {
        if (SMManager.DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    static void e(String tag, String msg, Throwable t) {
        if (SMManager.DEBUG) {
            Log.e(tag, String.valueOf(msg), t);
        }
    }
}
