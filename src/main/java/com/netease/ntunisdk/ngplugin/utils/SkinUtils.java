/*
 * Reads the app's manifest switch that turns skins off, and turns HTML snippets into plain or
 * styled text using the legacy parsing mode.
 */
package com.netease.ntunisdk.ngplugin.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.Html;

/** Skin helpers. */
public class SkinUtils {
    /** The app's switch that turns skins off: manifest meta-data ngplugin_force_shutdown_skin. */
    public static boolean getForceShutdownSkin(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or key leaves skins on.
            return info.metaData != null && info.metaData.getBoolean("ngplugin_force_shutdown_skin", false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getTextFromHtml(String html) {
        // Keeps only the text, e.g. "<b>Hi</b>" becomes "Hi".
        return parseString(html).toString();
    }

    public static CharSequence parseString(String html) {
        // This two-argument fromHtml exists only from API level 24.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
