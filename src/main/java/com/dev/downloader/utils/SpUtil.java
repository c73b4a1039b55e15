/*
 * Static wrapper over a private SharedPreferences file named after this class. init must run
 * first; before that, append logs an error and returns, and getString logs an error and returns
 * the default.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SpUtil {

    private static SharedPreferences sp;
    private static final String NAME = SpUtil.class.getName();

    public static void init(final Context context) {
        if (null == sp) {
            sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * kvs alternates key and value. Pairs with an empty key are skipped and a trailing key without
     * a value is ignored. For example, ("a","1","","2","b") stores only a=1. commit writes
     * synchronously.
     */
    public static void append(String... kvs) {
        if (null == sp) {
            LogUtil.e(NAME, "not init");
            return;
        }

        if (null == kvs || 0 >= kvs.length) {
            LogUtil.e(NAME, "invalid pass params kvs");
            return;
        }

        int cnt = 0;
        String key = null;
        SharedPreferences.Editor editor = sp.edit();
        for (String one : kvs) {
            if (0 == cnt) {
                key = one;
            } else {
                if (!TextUtils.isEmpty(key)) {
                    editor.putString(key, one);
                }
            }
            // cnt flips between 0 (expecting a key) and 1 (expecting a value).
            cnt ^= 0x1;
        }
        editor.commit();
    }

    public static String getString(final String key, final String def) {
        if (null == sp) {
            LogUtil.e(NAME, "not init");
            return def;
        }

        if (TextUtils.isEmpty(key)) {
            LogUtil.e(NAME, "invalid pass params key");
            return def;
        }

        return sp.getString(key, def);
    }

}
