package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SDK framework's plug-in base class (outside code that no registry serves).
 * Keeps one property store for strings, ints and features and passes replies and login results
 * to the host's listeners through {@link SdkMgr}.
 */
public abstract class SdkBase {
    private static final String TAG = "UniSDK base";
    protected Context myCtx;
    private final Map<String, String> props = new ConcurrentHashMap<>();

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public Context getContext() {
        return myCtx;
    }

    public void setPropStr(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    public String getPropStr(String key) {
        return getPropStr(key, null);
    }

    public String getPropStr(String key, String def) {
        String value = props.get(key);
        return value == null ? def : value;
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public int getPropInt(String key, int def) {
        try {
            return Integer.parseInt(props.get(key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public void setFeature(String key, boolean value) {
        setPropInt(key, value ? 1 : 0);
    }

    public boolean hasFeature(String key) {
        return getPropInt(key, 0) == 1;
    }

    public boolean hasLogin() {
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    public void loginDone(int code) {
        SdkMgr mgr = SdkMgr.getInst();
        if (mgr != null && mgr.loginListener != null) {
            mgr.loginListener.loginDone(getChannel(), code);
        }
    }

    public void extendFuncCall(String json) {
        SdkMgr mgr = SdkMgr.getInst();
        if (mgr != null && mgr.extendFuncListener != null) {
            mgr.extendFuncListener.onExtendFuncCall(json);
        }
    }

    public void doConfigVal(JSONObject config, String key) {
        if (config != null && config.has(key)) {
            setPropStr(key, config.optString(key));
        }
    }

    /** Copies each plain value of a config into the props. */
    void copyProps(JSONObject json) {
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = json.opt(key);
            if (!(value instanceof JSONArray) && !(value instanceof JSONObject)) {
                setPropStr(key, String.valueOf(value));
            }
        }
    }

    protected void doSepcialConfigVal(JSONObject config) {
    }

    protected void trackCustomEvent(String eventName, String param) {
        UniSdkUtils.d(TAG, getChannel() + " trackCustomEvent " + eventName + " " + param);
    }

    public Map<String, SdkBase> getSdkInstMap() {
        return SdkMgr.getInst().plugins;
    }

    public void exit() {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void extendFunc(String json) {
    }

    public String getSDKVersion() {
        return "";
    }

    protected String getUniSDKVersion() {
        return "";
    }

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract void openManager();

    public abstract void upLoadUserInfo();

    public abstract void checkOrder(OrderInfo order);

    public abstract String getChannel();

    public abstract String getLoginUid();

    public abstract String getLoginSession();
}
