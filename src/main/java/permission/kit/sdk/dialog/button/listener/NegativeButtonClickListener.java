/*
 * On click, tells the dialog's callback that the user refused when a callback is set, then
 * dismisses the dialog either way.
 */
package permission.kit.sdk.dialog.button.listener;

import android.view.View;

import com.netease.ntunisdk.modules.permission.ui.PermissionDialog;

/** The dialog's negative button: refuse, then close the dialog. */
public class NegativeButtonClickListener implements View.OnClickListener {
    private final PermissionDialog dialog;

    public NegativeButtonClickListener(PermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.callback != null) {
            dialog.callback.refuse();
        }
        dialog.dismiss();
    }
}
