/*
 * Formats each message with String.format and writes it to the Android log under one fixed tag, at
 * debug or warning level.
 */
package protectutil;

import android.util.Log;

/** The shell loader's log, with format strings. */
public class Logger {
    private static final String TAG = "UnisecLoader";

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }
}
