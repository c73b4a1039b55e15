package com.netease.ntunisdk.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.ntunisdk.base.SdkMgr;

import java.util.UUID;

/**
 * Stand-in for the SDK framework's advertising-id helper (outside code). The advertising id is a
 * device value: the stand-in makes one for the install, keeps it and hands it out.
 */
public class GaidUtils {
    public interface Callback {
        void done(String gaid);
    }

    public static String getCachedGaid(Callback callback) {
        Context ctx = SdkMgr.getInst().getContext();
        SharedPreferences sp = ctx.getSharedPreferences("unisdk_gaid", Context.MODE_PRIVATE);
        String gaid = sp.getString("gaid", null);
        if (gaid == null) {
            gaid = UUID.randomUUID().toString();
            sp.edit().putString("gaid", gaid).apply();
        }
        if (callback != null) {
            callback.done(gaid);
        }
        return gaid;
    }
}
