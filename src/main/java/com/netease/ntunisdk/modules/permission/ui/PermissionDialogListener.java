/*
 * Callbacks for allow, refuse and dismiss outcomes, plus Handler message handling.
 */
package com.netease.ntunisdk.modules.permission.ui;

import android.os.Handler;

public interface PermissionDialogListener extends Handler.Callback {
    void allow();
    void refuse();
    void dismiss();
}
