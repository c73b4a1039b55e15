/*
 * Wraps android.util.Log so all messages share the UniProtocol tag, with the caller's own tag put
 * in front of the message text.
 */
package com.netease.ntunisdk.external.protocol.utils;

import android.util.Log;

/** The protocol module's log. */
public class L {
    private static final String TAG = "UniProtocol";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg, Object... args) {
        // Formats only when arguments are given, so a message with a literal % and no arguments is
        // logged as it is.
        Log.d(TAG, tag + ": " + (args.length == 0 ? msg : String.format(msg, args)));
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }
}
