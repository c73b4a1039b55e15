/*
 * Looks up one of the SDK's string resources by id through the given context.
 */
package com.netease.mpay.oversea;

import android.content.Context;

/** The account SDK's strings. */
public class ResUtils {
    public static String getString(Context context, int id) {
        return context.getString(id);
    }
}
