/*
 * Keeps long and string values in one private preferences file. Each put commits synchronously
 * before it returns. A key that was never stored reads as 0, or as an empty string.
 */
package protectutil;

import android.content.Context;
import android.content.SharedPreferences;

/** The shell loader's saved values. */
public class LoaderPrefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("unisec_loader", Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        // The boolean that commit returns is dropped, so callers never learn whether the write
        // succeeded.
        prefs(context).edit().putLong(key, value).commit();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }
}
