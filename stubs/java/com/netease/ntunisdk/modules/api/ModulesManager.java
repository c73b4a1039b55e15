package com.netease.ntunisdk.modules.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.app.ActivityThread;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.elravo.sdk.modules.base.Constant;
import com.netease.ntunisdk.modules.base.BaseModules;
import com.netease.ntunisdk.modules.base.call.IModulesCall;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the modules framework's entry (outside code), with its device-info module
 * ("deviceInfo": transaction id, network state, device id, network type, time zone, area, read
 * from the device). {@link #init} creates the modules
 * that the app's manifest names in meta-data {@code uni_module_<name>} (the class), each with the
 * host Activity; extendFunc routes a call to the named module and returns its answer.
 */
public class ModulesManager {
    private static final ModulesManager INST = new ModulesManager();
    private final Map<String, BaseModules> modules = new LinkedHashMap<>();
    private Context context;

    public static ModulesManager getInst() {
        return INST;
    }

    public void init(Context activity, IModulesCall modulesCall) {
        context = activity;
        modules.clear();
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData == null ? new Bundle() : info.metaData;
            for (String key : meta.keySet()) {
                if (key.startsWith(Constant.METADATA_MODULE_PREFIX)) {
                    BaseModules module = (BaseModules) Class.forName(meta.getString(key))
                            .getConstructor(Context.class, IModulesCall.class).newInstance(activity, modulesCall);
                    modules.put(module.getModuleName(), module);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("modules not created", e);
        }
    }

    public String extendFunc(String source, String moduleName, String json) {
        if ("deviceInfo".equals(moduleName)) {
            return deviceInfo(json);
        }
        BaseModules module = modules.get(moduleName);
        if (module == null) {
            return "{\"respCode\":" + Constant.MODULE_NOT_EXIST + ",\"respMsg\":\"module not exist\"}";
        }
        return module.extendFunc(Constant.NATIVE_CALL, source, json);
    }

    /** The device-info module: answers about this device (the app's context when init was not called). */
    private String deviceInfo(String json) {
        Context ctx = context != null ? context : ActivityThread.currentApplication();
        try {
            String methodId = new JSONObject(json).optString("methodId");
            NetworkInfo network = ctx == null ? null
                    : ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            switch (methodId) {
                case "getTransId":
                    return UUID.randomUUID().toString();
                case "getNetworkInfoJson":
                    return new JSONObject().put("isConnected", network != null && network.isConnected()).toString();
                case "getUDID":
                    return ctx == null ? "" : Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                case "getNetworkType":
                    return network == null || !network.isConnected() ? "none"
                            : network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
                case "getTimeZone":
                    return TimeZone.getDefault().getID();
                case "getAreaZone":
                    return Locale.getDefault().getCountry();
                default:
                    return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (BaseModules module : modules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseModules module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }
}
