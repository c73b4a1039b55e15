/*
 * Application hook for the netease_global channel: when the base context is attached it installs
 * MultiDex on devices older than API 21, and in onCreate it initializes the overseas Mpay library
 * and then its LINE game support.
 */
package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.netease.mpay.oversea.MpayOverseaApplication;
import com.netease.ntunisdk.base.SdkApplication;

public class ApplicationNeteaseGlobal extends SdkApplication {
    private static final String TAG = "UniSDK netease_global";

    public ApplicationNeteaseGlobal(Context context) {
        super(context);
    }

    public void handleOnApplicationAttachBaseContext(Context base, Application baseApplication) {
        Log.d(TAG, "handleOnApplicationAttachBaseContext...");
        // From API 21 the runtime loads multiple dex files itself, so the install is needed only
        // on older devices.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(base);
        }
    }

    public void handleOnApplicationOnCreate(Context context, Application baseApplication) {
        Log.d(TAG, "handleOnApplicationOnCreate...");
        // Any Throwable from these calls is printed rather than thrown, so application start
        // continues; initLineGame runs only if onCreate returned normally.
        try {
            MpayOverseaApplication.onCreate(context);
            MpayOverseaApplication.initLineGame(baseApplication);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public String getChannel() {
        return "netease_global";
    }
}
