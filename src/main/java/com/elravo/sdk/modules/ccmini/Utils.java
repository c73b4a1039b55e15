/*
 * Helpers for the microphone permission flow. A runtime permission check treats every permission
 * as granted below API 23, string resources are looked up by name in the host app's package, and a
 * two-button dialog hands each button press back to the caller's listeners.
 */
package com.elravo.sdk.modules.ccmini;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.base.utils.LogModule;

public class Utils {
    private static final String TAG = "UNISDK CCMiniModuleUtils";

    static boolean checkPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks up the id at run time by name; getIdentifier returns 0 when no such resource exists.
     */
    public static int getResId(Context context, String name, String reType) {
        return context.getResources().getIdentifier(name, reType, context.getPackageName());
    }

    public static String getResStr(Context context, String name, String reType) {
        return context.getResources().getString(getResId(context, name, reType));
    }

    static void requestPermissionTips(Context context, String tips, DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
        LogModule.d(TAG, "needTipsDialog, tips:" + tips);
        String msg;
        // Null or empty tips fall back to the bundled default message.
        if (TextUtils.isEmpty(tips)) {
            msg = getResStr(context, "ngmodules_ccmini_need_recordaudio_permission", "string");
        }else {
            msg = tips;
        }
        // Button labels are passed as resource ids, and the dialog resolves them itself.
        new AlertDialog.Builder(context).setMessage(msg)
                .setPositiveButton(getResId(context, "ngmodules_ccmini_permission_sure", "string"), confirmListener)
                .setNegativeButton(getResId(context, "ngmodules_ccmini_permission_cancel", "string"), cancelListener).create().show();
    }
}
