package com.netease.mpay.oversea.widget;

import android.os.SystemClock;
import android.view.View;

/** A click listener that ignores a click coming within 500 ms of the last one. */
public abstract class SafeClickListener implements View.OnClickListener {
    private long last;

    protected abstract void onSafeClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        // A dropped click does not restart the window. Clicks at 0, 300 and 600 ms run the first
        // and third.
        if (last == 0 || now - last >= 500) {
            last = now;
            onSafeClick(v);
        }
    }

    public View.OnClickListener build() {
        return this;
    }
}
