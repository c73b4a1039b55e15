package com.netease.ntunisdk.piclib.utils;

/** Which pages want light status-bar content: the dark full-screen preview and edit pages. */
public class FragmentSysStatusMap {
    public static boolean oriIsWhite(String className) {
        // Matched by suffix, so the package does not matter; null gives false.
        return className != null && (className.endsWith("PreviewMediaFragment") || className.endsWith("EditMediaFragment"));
    }
}
