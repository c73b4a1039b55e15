/*
 * Fills a ReportInfo with device, OS, network and SDK details, mostly by calling
 * ModulesManager.extendFunc on the "deviceInfo" module with a JSON object that names the method.
 * Also provides transaction id and network info lookups and a guarded read of the UniSdk debug
 * flag.
 */
package com.dev.downloader.utils;

import android.os.Build;

import com.dev.downloader.model.ReportInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;

public class UniBaseUtil {
    private final static String TAG = UniBaseUtil.class.getSimpleName();

    public static String getTransId() {
        // Each query is a JSON object holding a single methodId field, and extendFunc's string
        // result is returned unchanged.
        String json = "{\"methodId\":" + "\"getTransId\"}";
        return ModulesManager.getInst().extendFunc("orbit3.3.7", "deviceInfo",
                json);
    }

    public static String getNetworkInfoJson() {
        String json = "{\"methodId\":" + "\"getNetworkInfoJson\"}";
        return ModulesManager.getInst().extendFunc("orbit3.3.7", "deviceInfo",
                json);
    }

    public static void setOnStart(ReportInfo businessReportInfo) {
        if (null == businessReportInfo) return;

        businessReportInfo.os_name = "android";
        businessReportInfo.mobile_type = Build.MODEL;
        businessReportInfo.os_ver = Build.VERSION.RELEASE;

        // If the transid or udid lookup fails, the exception is swallowed and the fields already
        // set are kept. network_isp gets its fixed string only when both lookups succeed.
        try {
            businessReportInfo.transid = UniBaseUtil.getTransId();
            businessReportInfo.udid = ModulesManager.getInst().extendFunc("orbit3.3.7", "deviceInfo", "{\"methodId\":\"getUDID\"}");
            businessReportInfo.network_isp = "LawNotPermitted";
        } catch (Exception e) {
        }
        // These three lookups are outside the try, so an exception from them reaches the caller.
        businessReportInfo.network = ModulesManager.getInst().extendFunc("orbit3.3.7", "deviceInfo", "{\"methodId\":\"getNetworkType\"}");
        businessReportInfo.timezone = ModulesManager.getInst().extendFunc("orbit3.3.7", "deviceInfo", "{\"methodId\":\"getTimeZone\"}");
        businessReportInfo.areazone = ModulesManager.getInst().extendFunc("orbit3.3.7", "deviceInfo", "{\"methodId\":\"getAreaZone\"}");

        businessReportInfo.udt_ver = "3.3.7";  // UDT接入版本
        // Catching Throwable means errors such as a missing SDK class only log a warning and leave
        // these fields unset.
        try {
            businessReportInfo.unisdk_ver = SdkMgr.getBaseVersion();
            businessReportInfo.app_channel = SdkMgr.getInst().getAppChannel();
        } catch (Throwable tt) {
            LogUtil.w(TAG, "" + tt);
        }
    }

    public static boolean isUniSdkDebugOn() {
        boolean isDebugOn = false;
        try {
            // Any Throwable while reading the flag leaves the result false.
            isDebugOn = UniSdkUtils.isDebug;
        } catch (Throwable tt) {
            LogUtil.w(TAG, "" + tt);
        }
        return isDebugOn;
    }

}
