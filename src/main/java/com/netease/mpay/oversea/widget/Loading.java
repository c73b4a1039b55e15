/*
 * Shows at most one indeterminate progress dialog at a time through a single shared instance.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.ProgressDialog;

/** The account screens' waiting indicator. */
public class Loading {
    private static final Loading INSTANCE = new Loading();
    private ProgressDialog dialog;

    public static Loading getInstance() {
        return INSTANCE;
    }

    public void show(Activity activity) {
        // Dismisses any earlier dialog first so it is not left open; the new one cannot be
        // cancelled by the user.
        hide();
        dialog = ProgressDialog.show(activity, null, null, true, false);
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
