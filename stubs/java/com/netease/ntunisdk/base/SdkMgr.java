package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the SDK framework (outside code that no registry serves). {@link #init(Activity)}
 * reads the asset {@code ntunisdk_config} (JSON: the framework's props, and {@code plugins}, the
 * plug-in classes), creates each plug-in with the host Activity, fills its props from the asset
 * {@code <channel>_data} and hands that config to {@code doSepcialConfigVal}. The nt* calls fan
 * out to every plug-in.
 */
public class SdkMgr extends SdkBase {
    private static final String TAG = "UniSDK mgr";
    private static SdkMgr inst;
    final Map<String, SdkBase> plugins = new LinkedHashMap<>();
    OnExtendFuncListener extendFuncListener;
    OnLoginDoneListener loginListener;

    private SdkMgr(Context ctx) {
        super(ctx);
    }

    public static SdkMgr init(Activity activity) {
        inst = new SdkMgr(activity);
        JSONObject config = readJsonAsset(activity, "ntunisdk_config");
        inst.copyProps(config);
        JSONArray classes = config.optJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.length(); i++) {
            try {
                SdkBase plugin = (SdkBase) Class.forName(classes.getString(i))
                        .getConstructor(Context.class).newInstance(activity);
                JSONObject data = readJsonAsset(activity, plugin.getChannel() + "_data");
                plugin.copyProps(data);
                plugin.doSepcialConfigVal(data);
                inst.plugins.put(plugin.getChannel(), plugin);
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "plugin " + classes.optString(i) + " not created: " + e);
            }
        }
        return inst;
    }

    public static SdkMgr getInst() {
        return inst;
    }

    public static String getBaseVersion() {
        return "stand-in";
    }

    private static JSONObject readJsonAsset(Context ctx, String name) {
        try (InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getAppChannel() {
        return getPropStr("APP_CHANNEL", "netease");
    }

    public String getUdid() {
        return Settings.Secure.getString(myCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setExtendFuncListener(OnExtendFuncListener listener) {
        extendFuncListener = listener;
    }

    public void setLoginListener(OnLoginDoneListener listener) {
        loginListener = listener;
    }

    public void ntInit(OnFinishInitListener listener) {
        init(listener);
    }

    public void ntLogin() {
        login();
    }

    public void ntExtendFunc(String json) {
        extendFunc(json);
    }

    public void ntTrackCustomEvent(String eventName, String json) {
        for (SdkBase plugin : plugins.values()) {
            plugin.trackCustomEvent(eventName, json);
        }
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        for (SdkBase plugin : plugins.values()) {
            plugin.sdkOnActivityResult(requestCode, resultCode, data);
        }
    }

    public void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (SdkBase plugin : plugins.values()) {
            plugin.sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void init(OnFinishInitListener listener) {
        for (SdkBase plugin : plugins.values()) {
            plugin.init(listener);
        }
    }

    @Override
    public void login() {
        for (SdkBase plugin : plugins.values()) {
            plugin.login();
        }
    }

    @Override
    public void logout() {
        for (SdkBase plugin : plugins.values()) {
            plugin.logout();
        }
    }

    @Override
    public void extendFunc(String json) {
        for (SdkBase plugin : plugins.values()) {
            plugin.extendFunc(json);
        }
    }

    @Override
    public void exit() {
        for (SdkBase plugin : plugins.values()) {
            plugin.exit();
        }
    }

    @Override
    public void openManager() {
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void checkOrder(OrderInfo order) {
    }

    @Override
    public String getChannel() {
        return "unisdk";
    }

    @Override
    public String getLoginUid() {
        return getPropStr("UIN", "");
    }

    @Override
    public String getLoginSession() {
        return getPropStr("SESSION", "");
    }
}
