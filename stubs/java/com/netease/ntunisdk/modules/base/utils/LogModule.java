package com.netease.ntunisdk.modules.base.utils;

import android.util.Log;

/** Stand-in for the modules framework's log (outside code). */
public class LogModule {
    public static boolean isDebug;

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
