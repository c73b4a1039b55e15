/*
 * Builds one AlertDialog in the constructor: its positive button reports IMAGE and its negative
 * button reports VIDEO to the listener, with button texts from ResUtil in the activity's language.
 */
package com.netease.ntunisdk.piclib.view;

import android.app.Activity;
import android.app.AlertDialog;

import com.netease.ntunisdk.piclib.utils.ResUtil;

/** Asks whether to take a photo or a video. */
public class ChooseDialog {
    public interface ChooseClickListener {
        enum ClickType {
            IMAGE, VIDEO
        }

        void onClick(ClickType type);
    }

    private final AlertDialog dialog;

    public ChooseDialog(Activity activity, boolean cancelable, ChooseClickListener listener) {
        // When cancelable, back or an outside touch closes the dialog without calling the listener
        // at all.
        dialog = new AlertDialog.Builder(activity).setCancelable(cancelable)
                .setPositiveButton(ResUtil.getString(activity, "picedit_choose_image"),
                        (d, w) -> listener.onClick(ChooseClickListener.ClickType.IMAGE))
                .setNegativeButton(ResUtil.getString(activity, "picedit_choose_video"),
                        (d, w) -> listener.onClick(ChooseClickListener.ClickType.VIDEO))
                .create();
    }

    public void show() {
        dialog.show();
    }
}
