/*
 * Bridges JSON commands from the SDK host to the CC voice engine and reports results back, both as
 * a direct reply and through asynchronous callbacks. extendFunc reads the "method" field and
 * dispatches start, close, control or requestPermissions, then builds a reply with errorCode, the
 * raw engine code and the echoed request. A successful start launches a timer that polls the
 * engine for queued messages and forwards each one to the caller saved at start, and close stops
 * that polling. Microphone requests may show a tips dialog first, and the system's answer arrives
 * in onRequestPermissionsResult, which replies to the caller saved at request time.
 */
package com.elravo.sdk.modules.ccmini;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.netease.cc.voice.CCVoiceEngine;
import com.netease.cc.voice.JNIRetObject;
import com.netease.ntunisdk.modules.base.BaseModules;
import com.netease.ntunisdk.modules.base.call.IModulesCall;
import com.netease.ntunisdk.modules.base.utils.LogModule;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CcminiModule extends BaseModules {
    private static final String MODULE = "ccmini";
    private static final String VERSION = "1.0.1";
    private static final int REQUEST_PERMISSION_CODE = 999111;
    private static final int NGM_CCMINI_ERROR_CODE_REQUEST_PERMISSION = 21000;
    private static final int NGM_CCMINI_ERROR_CODE_PARAMS = 21001;
    private static final int NGM_CCMINI_ERROR_CODE_UNKNOWN_METHOD = 21002;
    private static final int NGM_CCMINI_ERROR_CODE_CCMINI_ERROR = 21003;
    private static final String ENABLE_TIPS = "enableTips";
    private static final String PERMISSION_TIPS = "permissionTips";
    private static final String TAG = "UNISDK CCMiniModule";
    /**
     * Caller of the most recent start call, set even when the start fails; polled messages go to
     * it, so a later start redirects delivery while the existing timer keeps running.
     */
    private String callType;
    private String source;
    /**
     * Caller of the most recent requestPermissions call, read back later because the system result
     * carries only the request code.
     */
    private String permissionCallType;
    private String permissionSource;
    /**
     * Null when no polling runs. Close resets it so a later start creates a fresh Timer, since a
     * cancelled Timer cannot schedule again.
     */
    private Timer timer;

    public CcminiModule(Context context, IModulesCall modulesCall) {
        super(context, modulesCall);
    }

    /**
     * Calls GetJsonData until it returns an empty result and wraps each message as a getMessage
     * reply for the caller saved by start. It runs on the timer's thread, and an exception ends
     * only this round; the next tick resumes.
     */
    private void handleNotify() {
        JNIRetObject jniRetObject = CCVoiceEngine.GetJsonData();
        try {
            while (jniRetObject.result.length() > 0) {
                LogModule.d(TAG, "GetJsonData " + jniRetObject.result);
                JSONObject retJson = new JSONObject();
                retJson.put("method", "getMessage");
                retJson.put("msgData", jniRetObject.result);
                callback(callType, source, retJson.toString());

                jniRetObject = CCVoiceEngine.GetJsonData();
            }
        } catch (Exception e) {
            LogModule.e(TAG, "handleNotify exception:" + e.getMessage());
        }
    }

    /**
     * errorMsg is left empty only for a flag of 0, so any non-zero errorCode reads as a failure.
     */
    private void requestPermissionsRes(String callType, String source, int permissionFlag) {
        try {
            LogModule.e(TAG, "callType:" + callType + ",source:" + source + ",ret:" + permissionFlag);
            JSONObject retJson = new JSONObject();
            retJson.put("method", "requestPermissions");
            retJson.put("errorCode", permissionFlag);
            retJson.put("errorMsg", permissionFlag == 0 ? "" : "requestPermission fail");
            callback(callType, source, retJson.toString());
        } catch (Exception e) {
            LogModule.e(TAG, "requestPermissionsRes exception:" + e.getMessage());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public String extendFunc(final String callType, final String source, String data, Object... objects) {
        String extendRe = "";
        boolean isFailCCMini = false;
        int ret = 0;
        try {
            final JSONObject dataJson = new JSONObject(data);
            final String method = dataJson.optString("method");
            if ("start".equalsIgnoreCase(method)) {
                // Saved so the polling timer can reach the caller later.
                this.callType = callType;
                this.source = source;
                boolean autoStart = dataJson.optBoolean("autoStart", true);
                ret = CCVoiceEngine.StartCCMini(context, autoStart);
                isFailCCMini = ret != 0;
                // Only a successful start with no timer running creates one, so repeated starts
                // never stack timers; the first poll comes 1000 ms later, then one every 5000 ms.
                if (!isFailCCMini && null == timer) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handleNotify();
                        }
                    }, 1000, 5000);
                }
            } else if ("close".equalsIgnoreCase(method)) {
                // The timer is cancelled whatever CloseCCMini returns, so polling stops even when
                // the engine reports a close failure.
                ret = CCVoiceEngine.CloseCCMini();
                if (null != timer) {
                    timer.cancel();
                    timer = null;
                }
                isFailCCMini = ret != 0;
            } else if ("control".equalsIgnoreCase(method)) {
                // A missing context defaults to 0, and the engine's result text is returned as
                // controlData only when retVal is 0.
                int controlContext = dataJson.optInt("context");
                String jsonCmd = dataJson.optString("jsonCmd");
                JNIRetObject jniRetObject = CCVoiceEngine.ControlMini(jsonCmd, controlContext);
                ret = jniRetObject.retVal;
                isFailCCMini = ret != 0;
                if (!isFailCCMini) {
                    extendRe = jniRetObject.result;
                }
            } else if ("requestPermissions".equalsIgnoreCase(method)) {
                // Grants already held are reported at once through the callback, with errorCode 0.
                // Saved so the system's permission result reaches this caller.
                permissionCallType = callType;
                permissionSource = source;
                if (Utils.checkPermission(context, Manifest.permission.RECORD_AUDIO)) {
                    requestPermissionsRes(callType, source, 0);
                } else {
                    // Below API 23 checkPermission always succeeds, so this path only runs where
                    // runtime permissions exist, and context must be an Activity for the casts.
                    // ret stays 0, so the direct reply shows success and the real outcome comes
                    // later by callback.
                    boolean enableTips = dataJson.optBoolean(ENABLE_TIPS, true);
                    if (enableTips) {
                        String tips = dataJson.optString(PERMISSION_TIPS);
                        Utils.requestPermissionTips(context, tips, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((Activity) context).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_CODE);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling the dialog answers with a non-zero code without
                                // asking the system.
                                requestPermissionsRes(callType, source, -10000);
                            }
                        });
                    } else {
                        ((Activity) context).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_CODE);
                    }
                }
            } else {
                ret = NGM_CCMINI_ERROR_CODE_UNKNOWN_METHOD;
            }

            // Engine failures collapse into NGM_CCMINI_ERROR_CODE_CCMINI_ERROR, and ccminiRet
            // keeps the raw value. For example, a start returning 7 gives errorCode 21003 and
            // ccminiRet 7.
            JSONObject retJson = new JSONObject();
            if (NGM_CCMINI_ERROR_CODE_UNKNOWN_METHOD == ret) {
                retJson.put("errorCode", ret);
            } else if (isFailCCMini) {
                retJson.put("errorCode", NGM_CCMINI_ERROR_CODE_CCMINI_ERROR);
            } else {
                retJson.put("errorCode", 0);
            }
            if (!extendRe.equals("")) {
                retJson.put("controlData", extendRe);
            }
            retJson.put("errorMsg", "");
            retJson.put("source", source);
            retJson.put("module", getModuleName());
            retJson.put("data", data);
            retJson.put("ccminiRet", ret);
            return retJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String getModuleName() {
        return MODULE;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored. Only the first grant result is read because just
        // RECORD_AUDIO is requested, and an empty result array counts as a denial.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granted.
                LogModule.d(TAG, "grant record audio permission");
                requestPermissionsRes(permissionCallType, permissionSource, 0);
            } else {
                // Denied.
                LogModule.d(TAG, "deny record audio permission");
                requestPermissionsRes(permissionCallType, permissionSource, NGM_CCMINI_ERROR_CODE_REQUEST_PERMISSION);
            }
        }
    }
}
