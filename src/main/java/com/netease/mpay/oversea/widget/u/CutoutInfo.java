package com.netease.mpay.oversea.widget.u;

import android.graphics.Rect;

/** One side's cutout: its size, its kind and the area it covers. */
public class CutoutInfo {
    public int size;
    public int type;
    public final Rect rect = new Rect();

    /**
     * Copies the rect's four values, so the caller may reuse its own Rect afterwards.
     */
    public void set(int size, int type, Rect rect) {
        this.size = size;
        this.type = type;
        this.rect.set(rect);
    }
}
