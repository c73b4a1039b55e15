package com.netease.mpay.oversea.widget.u;

/** What a screen does about a display cutout: pad its content clear of it, or ignore it. */
public enum CutoutRule {
    PADDING, IGNORE
}
