/*
 * Builds the account screens' dialogs on an AlertDialog.Builder. A static factory sets the message
 * and buttons for a confirm, an error or a plain message dialog, and show() creates and displays
 * it.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.netease.mpay.oversea.error.ApiError;

/** The account screens' dialogs. */
public class Alerts {
    public interface OnDismiss {
        void onDismiss();
    }

    public static class Builder {
        private final AlertDialog.Builder builder;

        /**
         * Private, so a Builder comes only from the factories.
         */
        private Builder(Activity activity) {
            builder = new AlertDialog.Builder(activity);
        }

        public static Builder confirm(Activity activity, String message, String ok, DialogInterface.OnClickListener onOk,
                                      String cancel, DialogInterface.OnClickListener onCancel) {
            Builder b = new Builder(activity);
            b.builder.setMessage(message).setPositiveButton(ok, onOk).setNegativeButton(cancel, onCancel);
            return b;
        }

        public static Builder error(Activity activity, ApiError error, OnDismiss onDismiss) {
            Builder b = new Builder(activity);
            // A null error shows an empty message; the OK button has no listener and only
            // dismisses the dialog.
            b.builder.setMessage(error == null ? "" : error.message).setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(d -> {
                        if (onDismiss != null) {
                            onDismiss.onDismiss();
                        }
                    });
            return b;
        }

        public static Builder message(Activity activity, String message) {
            Builder b = new Builder(activity);
            b.builder.setMessage(message).setPositiveButton(android.R.string.ok, null);
            return b;
        }

        /**
         * Each call creates and shows a new dialog from the same builder.
         */
        public AlertDialog show() {
            return builder.show();
        }
    }
}
