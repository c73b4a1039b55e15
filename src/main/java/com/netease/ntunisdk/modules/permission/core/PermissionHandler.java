/*
 * Holds one permission request's settings, parsed once from a JSON object, plus a count of how
 * many times it has been asked. Missing keys fall back to empty strings or fixed defaults, and the
 * button labels fall back to the module's string resources. The handler creates its own
 * PermissionRequestProxy and passes itself to it, so the proxy reads the permission names back
 * from here.
 */
package com.netease.ntunisdk.modules.permission.core;

import android.text.TextUtils;

import com.netease.ntunisdk.modules.permission.PermissionContext;
import com.netease.ntunisdk.modules.permission.R;

import org.json.JSONObject;

/**
 * One permission request, read from its JSON (keys listed in the README): the permissions, the
 * dialog texts and flags, and how many times it was asked.
 */
public class PermissionHandler {
    private final String permissionName;
    private final String firstText;
    private final String retryText;
    private final String positiveText;
    private final String negativeText;
    private final boolean showDialog;
    private final boolean shouldRetry;
    private final boolean gotoSetting;
    private final String gotoSettingReason;
    private final boolean firstTwoBtn;
    private final PermissionRequestProxy proxy;
    /**
     * Starts at zero and only grows through requestTimesPlus.
     */
    private int requestTimes;

    public PermissionHandler(PermissionContext permissionContext, PermissionListener listener, JSONObject param) {
        // A null param is read as an empty object so the defaults still apply, but it still yields
        // no proxy below.
        JSONObject p = param == null ? new JSONObject() : param;
        permissionName = p.optString("permissionName");
        firstText = p.optString("firstText");
        retryText = p.optString("retryText");
        // Resolving the default labels needs a context, so getContext must not return null even
        // when the JSON supplies both texts.
        positiveText = p.optString("positiveText",
                permissionContext.getContext().getString(R.string.netease_permissionkit_sdk__dialog_ui_allow));
        negativeText = p.optString("negativeText",
                permissionContext.getContext().getString(R.string.netease_permissionkit_sdk__dialog_ui_refuse));
        showDialog = p.optBoolean("showDialog", true);
        shouldRetry = p.optBoolean("shouldRetry", false);
        gotoSetting = p.optBoolean("gotoSetting", false);
        gotoSettingReason = p.optString("gotoSettingReason");
        firstTwoBtn = p.optBoolean("firstTwoBtn", false);
        // The proxy is null when param was null or permissionName is empty, so callers must check
        // getPermissionRequestProxy before using it.
        proxy = param == null || TextUtils.isEmpty(permissionName) ? null
                : new PermissionRequestProxy(permissionContext, this, listener);
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String[] getPermissionArray() {
        // Splits on commas without trimming, e.g. "a,b" gives [a, b], and an empty name gives one
        // empty string.
        return permissionName.split(",");
    }

    public String getFirstText() {
        return firstText;
    }

    public String getRetryText() {
        return retryText;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public boolean getShowDialog() {
        return showDialog;
    }

    public boolean getShouldRetry() {
        return shouldRetry;
    }

    public boolean getGotoSetting() {
        return gotoSetting;
    }

    public String getGotoSettingReason() {
        return gotoSettingReason;
    }

    public boolean getFirstTwoBtn() {
        return firstTwoBtn;
    }

    public int getRequestTimes() {
        return requestTimes;
    }

    /**
     * Not synchronized; callers update the count from one thread.
     */
    public void requestTimesPlus() {
        requestTimes++;
    }

    public PermissionRequestProxy getPermissionRequestProxy() {
        return proxy;
    }
}
