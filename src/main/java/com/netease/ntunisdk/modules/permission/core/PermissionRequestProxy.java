/*
 * Carries out one PermissionHandler's request on the Activity held by the PermissionContext, and
 * forwards the results to the listener under the handler's permission name. Most permissions go
 * through the runtime permission request. Two special permissions open their system settings page
 * instead, so their outcome arrives as an activity result rather than as permission results.
 */
package com.netease.ntunisdk.modules.permission.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.netease.ntunisdk.modules.permission.PermissionContext;
import com.netease.ntunisdk.modules.permission.PermissionModule;

/** Asks the system for a request's permissions, and gives the listener the outcome. */
public class PermissionRequestProxy {
    /**
     * Used both for requestPermissions and for startActivityForResult, so the Activity's result
     * callbacks have to match this code.
     */
    public static final int REQUEST_CODE = 1336;
    private final PermissionContext permissionContext;
    private final PermissionHandler handler;
    private final PermissionListener listener;

    PermissionRequestProxy(PermissionContext permissionContext, PermissionHandler handler, PermissionListener listener) {
        this.permissionContext = permissionContext;
        this.handler = handler;
        this.listener = listener;
    }

    /** The system request, or for WRITE_SETTINGS / SYSTEM_ALERT_WINDOW the matching settings page. */
    public void proceed() {
        // The context has to be an Activity; any other Context throws ClassCastException.
        Activity activity = (Activity) permissionContext.getContext();
        // Only the first permission chooses the route, e.g.
        // "android.permission.WRITE_SETTINGS,android.permission.CAMERA" opens the write-settings
        // page.
        String first = handler.getPermissionArray()[0];
        String action = "android.permission.WRITE_SETTINGS".equals(first) ? Settings.ACTION_MANAGE_WRITE_SETTINGS
                : "android.permission.SYSTEM_ALERT_WINDOW".equals(first) ? Settings.ACTION_MANAGE_OVERLAY_PERMISSION : null;
        if (action == null) {
            ActivityCompat.requestPermissions(activity, handler.getPermissionArray(), REQUEST_CODE);
        } else {
            // Keeps the whole comma-separated name in PermissionModule's static field before the
            // settings page opens.
            PermissionModule.permissionString = handler.getPermissionName();
            activity.startActivityForResult(new Intent(action, Uri.parse("package:" + activity.getPackageName())), REQUEST_CODE);
        }
    }

    /**
     * Forwards exactly as onPermissionResult does; the two differ only in the caller's intent.
     */
    public void refuse(int[] grantResults) {
        listener.onPermissionResult(handler.getPermissionName(), grantResults);
    }

    public void onPermissionResult(int[] grantResults) {
        listener.onPermissionResult(handler.getPermissionName(), grantResults);
    }
}
