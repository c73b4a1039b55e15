/*
 * Holds string properties in public fields with no checks, and fill2Detect copies all 43 of them
 * into a DetectProxy with one setPropStr call per field. A caller fills the fields it needs and
 * then passes a proxy to fill2Detect.
 */
package com.netease.ngdetect.jni.bean;

import com.netease.ngdetect.jni.DetectProxy;

public class PropertyData
{

    /**
     * Each field goes out under the snake_case key written for it in fill2Detect, and that key
     * equals a DTConstants value. Most keys follow the field name, but downloadSpeed is sent as
     * dl_speed.
     */
    public String serverIp;
    public String serverName;
    public String serverPort;
    public String serverListUrl;
    public String patchUrl;
    public String patchListUrl;
    public String url;
    public String httpCode;
    public String timeCost;

    /**
     * These device and session fields go out after the server and patch group, in the order
     * written in fill2Detect rather than the order declared here.
     */
    public String deviceId;
    public String osVersion;
    public String channelName;
    public String memTotal;
    public String memIdle;
    public String os;
    public String networkType;
    public String mobileType;
    public String cpuClockSpeed;
    public String cpuModel;
    public String patchVersion;
    public String patchStartTime;
    public String patchFinishTime;
    public String patchCheckResult;
    public String downloadSpeed;
    public String downloadNewPatch;
    public String downloadId;
    public String sceneLocation;
    public String lagframerate;
    public String framerateavg;
    public String playStage;
    public String errorLog;
    public String unzip;

    public String userId;
    public String userName;
    public String account;

    public String prePatchedSize;
    public String needDownloadSize;
    public String fileSize;
    public String fileNum;
    public String fileMd5;
    public String fileMd5Result;

    public String dp;

    public String faces;

    /**
     * Sends every field in a fixed order with no null check, so a field left null is still passed
     * as null instead of being skipped. For example, with serverName "game-1" and downloadSpeed
     * "512", the proxy first receives setPropStr("server_name", "game-1") and later
     * setPropStr("dl_speed", "512"). Nothing is read back from the proxy.
     */
    public void fill2Detect(DetectProxy eventDetect) {
        eventDetect.setPropStr("server_ip", serverIp);
        eventDetect.setPropStr("server_name", serverName);
        eventDetect.setPropStr("server_port", serverPort);
        eventDetect.setPropStr("patchlist_url", patchListUrl);
        eventDetect.setPropStr("patch_url", patchUrl);
        eventDetect.setPropStr("serverlist_url", serverListUrl);
        eventDetect.setPropStr("url", url);
        eventDetect.setPropStr("http_code", httpCode);
        eventDetect.setPropStr("patch_version", patchVersion);
        eventDetect.setPropStr("time_cost", timeCost);

        eventDetect.setPropStr("device_id", deviceId);
        eventDetect.setPropStr("channel_name", channelName);
        eventDetect.setPropStr("os", os);
        eventDetect.setPropStr("os_version", osVersion);
        eventDetect.setPropStr("network_type", networkType);
        eventDetect.setPropStr("mobile_type", mobileType);
        eventDetect.setPropStr("mem_total", memTotal);
        eventDetect.setPropStr("mem_idle", memIdle);
        eventDetect.setPropStr("cpu_clockspeed", cpuClockSpeed);
        eventDetect.setPropStr("cpu_model", cpuModel);
        eventDetect.setPropStr("patch_start_time", patchStartTime);
        eventDetect.setPropStr("patch_finish_time", patchFinishTime);
        eventDetect.setPropStr("patch_check_result", patchCheckResult);
        eventDetect.setPropStr("dl_speed", downloadSpeed);
        eventDetect.setPropStr("download_newpatch", downloadNewPatch);
        eventDetect.setPropStr("download_id", downloadId);
        eventDetect.setPropStr("scene_location", sceneLocation);
        eventDetect.setPropStr("lagframerate", lagframerate);
        eventDetect.setPropStr("framerateavg", framerateavg);
        eventDetect.setPropStr("play_stage", playStage);
        eventDetect.setPropStr("error_log", errorLog);
        eventDetect.setPropStr("user_id", userId);
        eventDetect.setPropStr("user_name", userName);
        eventDetect.setPropStr("account", account);

        // The size, checksum, unzip, dp and faces keys are sent last. Each has a matching constant
        // in DTConstants.
        eventDetect.setPropStr("pre_patched_size", prePatchedSize);
        eventDetect.setPropStr("need_download_size", needDownloadSize);
        eventDetect.setPropStr("file_size", fileSize);
        eventDetect.setPropStr("file_num", fileNum);
        eventDetect.setPropStr("file_md5", fileMd5);
        eventDetect.setPropStr("file_md5_result", fileMd5Result);
        eventDetect.setPropStr("unzip", unzip);
        eventDetect.setPropStr("dp", dp);
        eventDetect.setPropStr("faces", faces);


    }

}
