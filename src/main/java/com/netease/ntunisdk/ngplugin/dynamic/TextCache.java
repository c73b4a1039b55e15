package com.netease.ntunisdk.ngplugin.dynamic;

import java.util.concurrent.ConcurrentHashMap;

/** Dynamic texts by resource entry name; they replace the texts of those entries. */
public class TextCache {
    /**
     * One shared instance; the concurrent map lets threads read and replace texts without locking.
     */
    private static final TextCache INSTANCE = new TextCache();
    public final ConcurrentHashMap<String, String> textHashMap = new ConcurrentHashMap<>();

    public static TextCache getInstance() {
        return INSTANCE;
    }
}
