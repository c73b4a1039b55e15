/*
 * Handles a click on the dialog's positive button: it reports allow to the dialog's callback when
 * one is set, then dismisses the dialog in either case.
 */
package permission.kit.sdk.dialog.button.listener;

import android.view.View;

import com.netease.ntunisdk.modules.permission.ui.PermissionDialog;

/** The dialog's positive button: allow, then close the dialog. */
public class PositiveButtonClickListener implements View.OnClickListener {
    private final PermissionDialog dialog;

    public PositiveButtonClickListener(PermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // A dialog without a callback still closes, with nothing reported.
        if (dialog.callback != null) {
            dialog.callback.allow();
        }
        dialog.dismiss();
    }
}
