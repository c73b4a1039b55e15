package com.netease.mpay.oversea.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Screen helpers. */
public class ScreenUtils {
    /** Opens the address in the device's browser. */
    public static void openUrl(Context context, String url) {
        // NEW_TASK lets a non-activity context start the browser. With no app to handle the
        // address, startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The notch's height: the status bar's height, or def when the device names none. */
    public static int getNotchHeight(Context context, int def) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier gives 0 when the platform defines no such dimen.
        return id == 0 ? def : context.getResources().getDimensionPixelSize(id);
    }
}
