/*
 * Builds a translucent black cover with a centred ProgressBar once. show adds it to the given
 * parent so it fills the parent, and dismiss removes it; both check the cover's parent, so
 * repeated calls do nothing.
 */
package com.netease.ntunisdk.piclib.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** A dimmed cover with a spinner over the whole window while media is prepared. */
public class LoadingCover {
    private final FrameLayout cover;
    private final ViewGroup parent;

    public LoadingCover(Activity activity, ViewGroup parent) {
        this.parent = parent;
        cover = new FrameLayout(activity);
        // Alpha 0x99 is 153 of 255, about 60% opaque.
        cover.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        // Clickable, so touches stop at the cover and never reach the views beneath it.
        cover.setClickable(true);
        cover.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void show() {
        if (cover.getParent() == null) {
            parent.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void dismiss() {
        if (cover.getParent() != null) {
            parent.removeView(cover);
        }
    }
}
