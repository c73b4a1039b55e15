/*
 * Finds resource ids by name in the app's own package and caches string values for the whole
 * process. The cache key is the context's locale list plus the name, so one name resolves
 * separately per language until clearStringCache empties the cache.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app's resources looked up by name, strings in the given context's language. */
public class ResUtil {
    private static final Map<String, String> STRINGS = new ConcurrentHashMap<>();

    private static int id(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(Context context, String name) {
        // With locales "en-US" and name "picedit_choose_image", the key is
        // "en-US/picedit_choose_image".
        String key = context.getResources().getConfiguration().getLocales().toLanguageTags() + "/" + name;
        String value = STRINGS.get(key);
        if (value == null) {
            int id = id(context, name, "string");
            // A missing string (id 0) resolves to its own name, and that fallback is cached like a
            // real value.
            value = id == 0 ? name : context.getString(id);
            STRINGS.put(key, value);
        }
        return value;
    }

    public static int getLayoutId(Context context, String name) {
        return id(context, name, "layout");
    }

    public static int getIdId(Context context, String name) {
        return id(context, name, "id");
    }

    public static void clearStringCache() {
        STRINGS.clear();
    }
}
