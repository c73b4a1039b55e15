package com.netease.ntunisdk.piclib.utils;

import android.content.Context;

/** The grid's tile size, worked out once a screen size. */
public class ScreenAdaptation {
    private static int tileSize;

    public static void reset() {
        tileSize = 0;
    }

    public static int tileSize(Context context, int columns) {
        // Worked out on the first call only; later calls return that size even with other columns
        // until reset. Example: 1080 / 4 = 270.
        if (tileSize == 0) {
            tileSize = context.getResources().getDisplayMetrics().widthPixels / columns;
        }
        return tileSize;
    }
}
