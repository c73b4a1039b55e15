/*
 * Wraps Android Log so that debug, verbose and info output is written only while isDebug is true,
 * while warnings and errors are always written. isDebug is false until setIsDebug changes it.
 */
package com.netease.ntmessengerkit.ShareUtils;

import android.util.Log;

public class LogUtil {

    public static boolean isDebug;

    public static void setIsDebug(boolean isDebug) {
        LogUtil.isDebug = isDebug;
    }

    public static void d(String TAG, String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void v(String TAG, String msg) {
        if (isDebug) {
            Log.v(TAG, msg);
        }
    }

    public static void i(String TAG, String msg) {
        if (isDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String TAG, String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String TAG, String msg) {
        Log.e(TAG, msg);
    }
}
