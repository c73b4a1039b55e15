package com.netease.mpay.oversea.widget.u;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

/**
 * Keeps a window's content clear of a display cutout. cutoutInfos holds one entry a side (left,
 * top, right, bottom), each with the area its cutout covers; a device kind's handler fills them in
 * applyCutoutPadding when the device has its cutout feature, and the window's content is padded on
 * each side by its cutout's extent.
 */
public class CutoutHandler {
    /**
     * Index 0 is left, 1 top, 2 right and 3 bottom; a null entry leaves that side's padding at 0.
     */
    protected CutoutInfo[] cutoutInfos = new CutoutInfo[4];

    public void adjust(Context context, Window window, CutoutRule[] cutoutRules) {
        applyRules(context, window, cutoutRules);
    }

    protected void applyRules(Context context, Window window, CutoutRule[] cutoutRules) {
        boolean pad = false;
        for (CutoutRule rule : cutoutRules == null ? new CutoutRule[0] : cutoutRules) {
            // Padding happens only when some rule is PADDING; a null rules array asks for none.
            pad |= rule == CutoutRule.PADDING;
        }
        // The base class reports no feature and a count of 0, so it never pads. A device handler
        // overrides both, fills cutoutInfos and returns a positive count.
        if (!pad || !hasFtFeature(context) || applyCutoutPadding(context, window) <= 0) {
            return;
        }
        // each side is padded by the extent of its cutout's area
        Rect padding = new Rect();
        for (int side = 0; side < cutoutInfos.length; side++) {
            CutoutInfo info = cutoutInfos[side];
            if (info != null) {
                // Left and right take the area's width, top and bottom its height; a top area from
                // 0,0 to 80,120 pads the top by 120.
                int extent = side % 2 == 0 ? info.rect.width() : info.rect.height();
                if (side == 0) {
                    padding.left = extent;
                } else if (side == 1) {
                    padding.top = extent;
                } else if (side == 2) {
                    padding.right = extent;
                } else {
                    padding.bottom = extent;
                }
            }
        }
        View content = window.getDecorView().findViewById(android.R.id.content);
        // Replaces any padding the content view already had, on all four sides.
        content.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    protected boolean hasFtFeature(Context context) {
        return false;
    }

    protected int applyCutoutPadding(Context context, Window window) {
        return 0;
    }
}
