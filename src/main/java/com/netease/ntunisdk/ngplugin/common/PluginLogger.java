/*
 * Wraps android.util.Log under the fixed NGPlugin tag, logging debug, verbose detail and stack
 * traces at warning level.
 */
package com.netease.ntunisdk.ngplugin.common;

import android.util.Log;

/** The skin plug-in's log. */
public class PluginLogger {
    private static final String TAG = "NGPlugin";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void detail(String msg) {
        Log.v(TAG, msg);
    }

    public static void logStackTrace(Throwable e) {
        Log.w(TAG, Log.getStackTraceString(e));
    }
}
