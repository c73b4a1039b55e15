package com.netease.ntunisdk.base;

import android.util.Log;

/** Stand-in for the SDK framework's log helper (outside code): writes to android.util.Log. */
public class UniSdkUtils {
    public static boolean isDebug = true;

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
