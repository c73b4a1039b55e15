package com.netease.ntunisdk.base.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;

/** Stand-in for the SDK framework's dialog helper (outside code): a plain AlertDialog. */
public class Alerter {
    private final Context context;
    private AlertDialog dialog;

    public Alerter(Context context) {
        this.context = context;
    }

    public void showDialog(String title, String msg, String positive, DialogInterface.OnClickListener onPositive,
                           String negative, DialogInterface.OnClickListener onNegative, Spanned spannedMsg) {
        Runnable show = () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title).setMessage(spannedMsg != null ? spannedMsg : msg).setCancelable(false);
            if (positive != null) {
                builder.setPositiveButton(positive, onPositive);
            }
            if (negative != null) {
                builder.setNegativeButton(negative, onNegative);
            }
            dialog = builder.show();
        };
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(show);
        } else {
            show.run();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
