package com.netease.ntunisdk.modules.base;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.modules.base.call.IModulesCall;

/**
 * Stand-in for the modules framework's module base (outside code): a module answers extendFunc
 * and hands later answers to the host through {@link #callback}.
 */
public abstract class BaseModules {
    protected Context context;
    private final IModulesCall modulesCall;

    public BaseModules(Context context, IModulesCall modulesCall) {
        this.context = context;
        this.modulesCall = modulesCall;
    }

    public abstract String extendFunc(String callType, String source, String data, Object... args);

    public abstract String getModuleName();

    public abstract String getVersion();

    public void callback(String callType, String source, String data) {
        if (modulesCall != null) {
            modulesCall.extendFuncCall(callType, source, getModuleName(), data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void receiveOthersModulesMsg(String params, String cb) {
    }
}
