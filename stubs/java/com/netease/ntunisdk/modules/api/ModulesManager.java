package com.netease.ntunisdk.modules.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elravo.sdk.modules.base.Constant;
import com.netease.ntunisdk.modules.base.BaseModules;
import com.netease.ntunisdk.modules.base.call.IModulesCall;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the modules framework's entry (outside code). {@link #init} creates the modules
 * that the app's manifest names in meta-data {@code uni_module_<name>} (the class), each with the
 * host Activity; extendFunc routes a call to the named module and returns its answer.
 */
public class ModulesManager {
    private static final ModulesManager INST = new ModulesManager();
    private final Map<String, BaseModules> modules = new LinkedHashMap<>();

    public static ModulesManager getInst() {
        return INST;
    }

    public void init(Context activity, IModulesCall modulesCall) {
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
        BaseModules module = modules.get(moduleName);
        if (module == null) {
            return "{\"respCode\":" + Constant.MODULE_NOT_EXIST + ",\"respMsg\":\"module not exist\"}";
        }
        return module.extendFunc(Constant.NATIVE_CALL, source, json);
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
