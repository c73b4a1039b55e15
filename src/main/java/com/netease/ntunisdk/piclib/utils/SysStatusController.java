/*
 * Sets the status bar's content colour through the decor view's light-status-bar flag. Pages
 * record their choice with updateState, which also applies it; refreshState reapplies a page's
 * recorded choice, and refreshCurrentState reapplies whatever colour was applied last by any call.
 */
package com.netease.ntunisdk.piclib.utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

/** The status bar's content colour per page: light on dark pages, dark on light ones. */
public class SysStatusController {
    private final Activity activity;
    private final Map<String, Boolean> white = new HashMap<>();
    private boolean current;

    public SysStatusController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Like the portrait setter, this applies dark content to the given window whatever the
     * orientation.
     */
    public void setLandscapeStatusWhite(Window window) {
        apply(window, false);
    }

    public void setPortraitStatusWhite(Window window) {
        apply(window, false);
    }

    public void updateState(String className, boolean whiteContent) {
        white.put(className, whiteContent);
        apply(activity.getWindow(), whiteContent);
    }

    public void removeState(String className) {
        white.remove(className);
    }

    public void refreshState(String className) {
        Boolean w = white.get(className);
        // A page with no recorded state, or one already removed, gets dark content.
        apply(activity.getWindow(), w != null && w);
    }

    public void refreshCurrentState() {
        apply(activity.getWindow(), current);
    }

    private void apply(Window window, boolean whiteContent) {
        // Remembered for refreshCurrentState; white content clears
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, dark sets it, and all other visibility flags are kept.
        current = whiteContent;
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(whiteContent ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
