package com.netease.ybuax;

import android.util.Log;

/** Stand-in for the emulator-detection SDK's network-proxy switch (outside code). */
public class UniNetProxyJni {
    public static boolean useUniNetProxy;

    public static void setUid(String gameId, String id) {
        Log.i("ybuax", "uid " + gameId + "/" + id + " proxy=" + useUniNetProxy);
    }
}
