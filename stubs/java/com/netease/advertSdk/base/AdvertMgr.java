package com.netease.advertSdk.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ad SDK's manager (an ad service, not rebuilt): keeps its props and records and
 * logs each tracked event per channel. No network.
 */
public class AdvertMgr {
    private static final String TAG = "AdvertMgr";
    private static final AdvertMgr INST = new AdvertMgr();
    private final Map<String, String> props = new ConcurrentHashMap<>();

    public static AdvertMgr getInst() {
        return INST;
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
        Log.i(TAG, "setPropStr " + key + "=" + value);
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public void init(Context context) {
        Log.i(TAG, "init");
    }

    public void trackEvent(String event, String channel, String paramJson, Bundle extra) {
        Log.i(TAG, "trackEvent channel=" + channel + " event=" + event + " params=" + paramJson);
    }

    public void exit() {
        Log.i(TAG, "exit");
    }
}
