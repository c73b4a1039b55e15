/*
 * Holds the library version and a User-Agent built from it and the Android release.
 */
package com.dev.downloader.constant;

import android.os.Build;

public class Version {
    public static final String value = "3.3.7";
    public static final String UA = "Orbit" + "/" + value + " (android " + Build.VERSION.RELEASE + ")";
}
