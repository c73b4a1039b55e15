/*
 * Serves permission requests that arrive as JSON through extendFunc. Each request becomes a
 * PermissionHandler stored in handlers under its permissionName, the comma-joined permission list.
 * needWithPermissionCheck sends it down either the runtime path or the WRITE_SETTINGS /
 * SYSTEM_ALERT_WINDOW settings path, where a PermissionDialog may come before the
 * PermissionRequestProxy proceeds, refuses or reports. Results return through
 * onRequestPermissionsResult or, from the settings page, through onActivityResult keyed by the
 * static permissionString; either may show a retry or go-to-settings dialog first. The proxy's
 * listener calls notifyResult, which sends the JSON callback and posts message 1336 so mainHandler
 * frees the finished key and starts another request.
 */
package com.netease.ntunisdk.modules.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.modules.base.BaseModules;
import com.netease.ntunisdk.modules.base.call.IModulesCall;
import com.netease.ntunisdk.modules.base.utils.LogModule;
import com.netease.ntunisdk.modules.permission.common.PermissionCode;
import com.netease.ntunisdk.modules.permission.core.PermissionHandler;
import com.netease.ntunisdk.modules.permission.core.PermissionListener;
import com.netease.ntunisdk.modules.permission.core.PermissionNode;
import com.netease.ntunisdk.modules.permission.core.PermissionRequestProxy;
import com.netease.ntunisdk.modules.permission.ui.PermissionDialog;
import com.netease.ntunisdk.modules.permission.ui.PermissionDialogListener;
import com.netease.ntunisdk.modules.permission.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionModule extends BaseModules implements PermissionContext{

    public static final String TAG = "PermissionModule";

    /**
     * Creates the shared queue state before anything can post to mainHandler. The handler is bound
     * to the context's main looper, so handleMessage and the needWithPermissionCheck it triggers
     * run on the main thread.
     */
    public PermissionModule(Context context, IModulesCall imc) {

        super(context, imc);

        // isDebug is a static field of LogModule, so building this module switches it on for every
        // other caller of LogModule too.
        LogModule.isDebug = true;

        pendingNodes = new ArrayList();
        handlers = new ConcurrentHashMap();
        mainHandler = new Handler(context.getMainLooper())
        {
            public void handleMessage(Message message)
            {

                if (message == null) {
                    return;
                }

                // 1336 is the message code notifyResult sends after a successful result. The same
                // number is also PermissionRequestProxy.REQUEST_CODE, the runtime and settings-page
                // request code below.
                if (message.what != 1336) {
                    return;
                }

                // notifyResult sets obj to null when it had no param, so such a message is ignored
                // and the queue does not advance.
                if (!(message.obj instanceof String)) {
                    return;
                }

                LogModule.d(TAG, "get handleMessage");

                String permission = (String)message.obj; //具体权限

                //权限处理成功的移除
                handlers.remove(permission);

                //将可处理的加入
                Iterator iterator = pendingNodes.iterator();
                PermissionHandler value = null;

                // Example: after CAMERA finishes with pendingNodes holding two CAMERA nodes, the
                // first is moved into handlers and the second stays, because by then the key is
                // present again; nodes whose key is still active also stay queued.
                while(iterator.hasNext()) {
                    PermissionNode node = (PermissionNode)iterator.next();
                    String key = node.getKey();
                    value = node.getValue();

                    if (!handlers.containsKey(key)) {
                        handlers.put(key, value);
                        iterator.remove();
                    }
                }

                // Only one entry is started per finished request, and ConcurrentHashMap iteration
                // order is unspecified, so the next request started is not necessarily the oldest;
                // with handlers empty nothing runs until requestPermission is called again.
                iterator = handlers.entrySet().iterator();
                if (iterator.hasNext()) {
                    value = (PermissionHandler)((Map.Entry)iterator.next()).getValue();
                    needWithPermissionCheck(value);
                }
            }
        };

    }

    /**
     * ----------------------------------- 从BaseModule继承 -------------------------------------------
     */
    @Override
    public String getModuleName() {
        return "permission";
    }

    @Override
    public String getVersion() {
        // 获取模块Version
        return "1.0.1";
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * An accepted request returns an empty string, because its real result arrives later through
     * callback from notifyResult; every other outcome is answered at once by buildResponse. If
     * param is not valid JSON, paramObj stays null and the UNKNOWN_ERROR reply is built from an
     * empty object.
     */
    @Override
    public String extendFunc(String funcName, String cbFunc, String param, Object... args) {
        JSONObject paramObj = null;
        try {
            paramObj = new JSONObject(param);
            // methodId is compared case-insensitively, so "RequestPermission" is accepted as well.
            if ("requestPermission".equalsIgnoreCase(paramObj.optString("methodId"))) {
                PermissionCode permissionCode = requestPermission(funcName, cbFunc, paramObj);
                if (permissionCode == PermissionCode.SUCCESS) {
                    return "";
                } else {
                    return buildResponse(permissionCode, null, paramObj);
                }
            }else {
                return buildResponse(PermissionCode.NO_EXIST_METHOD, null, paramObj);
            }

        } catch (Exception e) {
            LogModule.d(TAG, "extendFunc Exception:" + e);
            return buildResponse(PermissionCode.UNKNOWN_ERROR, null, paramObj);
        }
    }

    /**
     * Finds the handler by rebuilding its key: the returned permissions are joined with commas in
     * the order given, so ["A","B"] looks up "A,B" and matches only a permissionName written in
     * that same order. A null or empty array, an unknown key or another request code leaves the
     * result undelivered.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        String[] finalPermissions = new String[0];

        LogModule.d(TAG, "Handle onRequestPermissionsResult");

        PermissionHandler permissionHandle = null;
        if (permissions != null && permissions.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String item : permissions) {
                sb.append(item).append(",");
            }
            //组合取值
            String permission = sb.substring(0, sb.length() - 1);
            permissionHandle = this.handlers.get(permission);
        }

        PermissionRequestProxy proxy = null;
        if (permissionHandle != null) {
            finalPermissions = permissionHandle.getPermissionArray();
            proxy = permissionHandle.getPermissionRequestProxy();
        }

        //权限请求完成后执行回调
        if (proxy != null && requestCode == PermissionRequestProxy.REQUEST_CODE ) {
            // A denial is counted before the checks below, so on the first denial
            // getRequestTimes() reads 1 if the count started at 0.
            if (!PermissionUtils.verifyPermissions(grantResults)) {
                // 权限申请失败
                permissionHandle.requestTimesPlus();
                PermissionUtils.putAllAskAgain((Activity) context, grantResults, finalPermissions);
                // putAllAskAgain runs before the rationale and getBooleanArray checks, so those
                // checks see whatever it has just updated.
                if (PermissionUtils.shouldShowRequestPermissionRationale((Activity) context, finalPermissions) && permissionHandle.getShowDialog() ) {
                    // 被拒绝后是否再弹窗询问一次
                    if (permissionHandle.getRequestTimes() == 1 && permissionHandle.getShouldRetry()) {
                        needWithTwoBtnDialog(permissionHandle);
                        permissionHandle.requestTimesPlus();
                        return;
                    }
                } else if (PermissionUtils.getBooleanArray(context, finalPermissions, true) && permissionHandle.getGotoSetting()) {
                    showGoToSettingDialog(permissionHandle);
                    return;
                }
            }
            //已获得/二次拒绝弹窗时对权限赋值
            proxy.onPermissionResult(grantResults);
        }
    }

    /**
     * Handles the return from the settings page opened by showGoToSettingDialog, which stored the
     * handler key in permissionString. The key is cleared after a matched handler reports or when
     * no handler matches, but an empty key or another request code returns without touching it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (TextUtils.isEmpty(this.permissionString))
        {
            return;
        }

        String[] permissionArray = this.permissionString.split(",");
        if (requestCode != PermissionRequestProxy.REQUEST_CODE) // 跳转系统设置页面的请求码
        {
            return;
        }

        String permission = this.permissionString;
        PermissionHandler permissionHandler = this.handlers.get(permission);
        // Computed before the branches, so the generic path reports the grant state as it is on
        // return from settings.
        int[] grantResults = PermissionUtils.getGrantResults(this.context, permissionArray);

        if (permissionHandler == null) {
            this.permissionString = "";
            return;
        }

        // The whole key is compared, so these two cases apply only when the request named that
        // single permission; the system check replaces grantResults, and below M the result is
        // DENIED.
        if ("android.permission.WRITE_SETTINGS".equals(this.permissionString)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean canWrite = Settings.System.canWrite(this.context.getApplicationContext());
                final PermissionRequestProxy proxy = permissionHandler.getPermissionRequestProxy();
                if (canWrite) {
                    proxy.onPermissionResult(new int[]{PackageManager.PERMISSION_GRANTED});
                } else {
                    proxy.onPermissionResult(new int[]{PackageManager.PERMISSION_DENIED});
                }
            } else {
                final PermissionRequestProxy proxy = permissionHandler.getPermissionRequestProxy();
                proxy.onPermissionResult(new int[]{PackageManager.PERMISSION_DENIED});
            }

        }else if ("android.permission.SYSTEM_ALERT_WINDOW".equals(this.permissionString)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean granted = Settings.canDrawOverlays(context);
                final PermissionRequestProxy proxy = permissionHandler.getPermissionRequestProxy();
                if (granted) {
                    proxy.onPermissionResult(new int[]{PackageManager.PERMISSION_GRANTED});}
                else {
                    proxy.onPermissionResult(new int[]{PackageManager.PERMISSION_DENIED});}
            }else {
                final PermissionRequestProxy proxy = permissionHandler.getPermissionRequestProxy();
                proxy.onPermissionResult(new int[]{PackageManager.PERMISSION_DENIED});
            }
        }else {
            // Its return value is not used; it runs before the proxy receives grantResults.
            PermissionUtils.hasSelfPermissionsUpdateAskAgain(this.context, permissionArray);
            permissionHandler.getPermissionRequestProxy().onPermissionResult(grantResults);
        }

        this.permissionString = "";

    }

    @Override
    public void receiveOthersModulesMsg(String params, String cb){

        super.receiveOthersModulesMsg(params,cb);
    }

    /**
     * Routes on the first permission only, so an array whose first entry is WRITE_SETTINGS or
     * SYSTEM_ALERT_WINDOW takes the settings path even when more entries follow. The array must
     * hold at least one entry, or permissions[0] throws.
     */
    public void needWithPermissionCheck(PermissionHandler handler)
    {
        LogModule.d(TAG, "Thread: " + Thread.currentThread().getName());

        String[] permissions = handler.getPermissionArray();
        String permission = permissions[0];

        boolean sensitive = TextUtils.equals(permission, "android.permission.WRITE_SETTINGS")
                || TextUtils.equals(permission, "android.permission.SYSTEM_ALERT_WINDOW");

        if (sensitive) {
            LogModule.d(TAG, "requestSensitivePermission: " + permissions[0]);
            requestSensitivePermission(handler);
        } else {
            LogModule.d(TAG, "requestNormalPermission: " + Arrays.toString(permissions));
            requestNormalPermission(handler);
        }
    }

    /**
     * 普通权限请求
     */
    public void requestNormalPermission(PermissionHandler permissionHandler) {
        // Decision order: if all are held, report at once; if a rationale is wanted, show the
        // pre-request dialog; if getBooleanArray is true, show the settings dialog when
        // getGotoSetting() allows it, otherwise report the current state; anything else is treated
        // as a first request and gets the dialog.
        String[] permissions = permissionHandler.getPermissionArray();
        // Taken as one snapshot up front, so each branch that reports directly sends the same
        // values.
        int[] grantResults = PermissionUtils.getGrantResults(context, permissions);

        if (PermissionUtils.hasSelfPermissions(context, permissions)) {
            permissionHandler.getPermissionRequestProxy().onPermissionResult(grantResults);
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale((Activity) context, permissions)) {
                needWithDialog(permissionHandler);
            } else {
                if (PermissionUtils.getBooleanArray(context, permissions, false)) {
                    //用户选择不再提醒，去设置
                    if(permissionHandler.getGotoSetting()) {
                        showGoToSettingDialog(permissionHandler);
                    } else {
                        permissionHandler.getPermissionRequestProxy().onPermissionResult(grantResults);
                    }
                } else {
                    //第一次请求
                    needWithDialog(permissionHandler);
                }
            }
        }
    }

    /**
     * 敏感权限请求(修改系统设置/悬浮窗)
     */
    public void requestSensitivePermission(PermissionHandler handler)
    {
        // needWithPermissionCheck calls this only when permissions[0] is one of the two names, so
        // exactly one branch runs; any other input does nothing here.
        String[] permissions = handler.getPermissionArray();
        //修改系统设置权限请求
        if (TextUtils.equals(permissions[0], "android.permission.WRITE_SETTINGS")){
            LogModule.d(TAG, "requestWriteSettingsPermission ");
            requestWriteSettingsPermission(handler);
        }
        //悬浮窗权限请求
        if (TextUtils.equals(permissions[0], "android.permission.SYSTEM_ALERT_WINDOW")){
            LogModule.d(TAG, "requestSystemAlertWindow ");
            requestSystemAlertWindow(handler);
        }
    }

    /**
     * 悬浮窗权限请求
     */
    public void requestSystemAlertWindow(PermissionHandler permissionHandler)
    {
        String[] permissions = permissionHandler.getPermissionArray();

        //权限状态确认
        //需要在AndroidManifest中添加   <uses-permission android:name="android.permission.SYSTEM_ALERT_WINDOW" />
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and above, either the runtime check or Settings.canDrawOverlays counts as
            // granted and is reported as a single GRANTED value; otherwise the pre-request dialog
            // leads the proxy on.
            if (PermissionUtils.hasSelfPermissions(context, permissions) || Settings.canDrawOverlays(context)) {
                final PermissionRequestProxy proxy = permissionHandler.getPermissionRequestProxy();
                proxy.onPermissionResult(new int[]{PackageManager.PERMISSION_GRANTED});
            }else {
                needWithDialog(permissionHandler);
            }
        } else {
            // Granted at install below M.
            permissionHandler.getPermissionRequestProxy().onPermissionResult(new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /**
     * 系统设置权限请求
     */
    public void requestWriteSettingsPermission(PermissionHandler permissionHandler)
    {
        String[] permissions = permissionHandler.getPermissionArray();

        //权限状态确认
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same test as the overlay path but with Settings.System.canWrite; one GRANTED value
            // is reported when either check passes.
            if (PermissionUtils.hasSelfPermissions(this.context, permissions) || Settings.System.canWrite(context)) {
                LogModule.d(TAG, "requestWriteSettingsPermission: permissionHandler.getPermissionRequestProxy().onNeed()");
                final PermissionRequestProxy proxy = permissionHandler.getPermissionRequestProxy();
                proxy.onPermissionResult(new int[]{PackageManager.PERMISSION_GRANTED});
            }
            else {
                //权限请求确认
                LogModule.d(TAG, "requestWriteSettingsPermission: chooseDisplayDialog");
                needWithDialog(permissionHandler);
            }
        } else {
            // Granted at install below M.
            permissionHandler.getPermissionRequestProxy().onPermissionResult(new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /**
     * Synchronized so that two calls cannot interleave their check-then-put on handlers. A new key
     * is put in handlers but, while others are registered, it waits for handleMessage to start it;
     * a key already present goes to pendingNodes. SUCCESS means accepted, not granted.
     */
    public final synchronized PermissionCode requestPermission(final String funcName, final String cbFunc, final JSONObject param){
        LogModule.d(TAG, "requestPermission-onStart");

        // formatCheck returns a non-empty string when param fails validation.
        String verify = PermissionUtils.formatCheck(param);

        if (!TextUtils.isEmpty(verify)) {
            return PermissionCode.PARAM_ERROR;
        }
        //来自权限请求回调
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionResult(String permission, int[] grantResults) {

                LogModule.d(TAG, "permission onPermissionResult callback:" + param);

                notifyResult(funcName, cbFunc, PermissionCode.SUCCESS, param, grantResults);
            }
        };
        final String permissionName = param.optString("permissionName");
        final PermissionHandler handler = new PermissionHandler(this, permissionListener, param);    //来自非权限回调的权限请求

        if (handler.getPermissionRequestProxy() != null) {

            if (handlers.size() > 0) {
                String msg = "";

                if (!handlers.containsKey(permissionName)) {
                    handlers.put(permissionName, handler);
                    msg = "put Permission Success";
                }
                else {
                    pendingNodes.add(new PermissionNode(permissionName, handler));
                    msg =  "add Permission Success";
                }

                LogModule.d(TAG, msg);
            }
            else {

                // With handlers empty, the request is registered and started only when the context
                // is an Activity; runOnUiThread moves the start onto the main thread.
                Activity activity = null;

                if (this.context instanceof Activity) {
                    activity = (Activity) this.context;
                }

                if (activity != null) {
                    handlers.put(permissionName, handler);
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run() {
                            needWithPermissionCheck(handler);
                        }
                    });
                }
            }

            LogModule.d(TAG,"Requesting Permission Success");

            return PermissionCode.SUCCESS;
        }

        LogModule.d(TAG, "Requesting Permission Failed");

        return PermissionCode.FAILURE;
    }

    //回调函数处理
    public final void notifyResult(String funcName, String cbFunc, PermissionCode
            code, JSONObject param, int[] grantResults) {
        // The queue-advance message is posted first, but sendMessage only enqueues it, so when
        // this runs on the main thread the callback below reaches the caller before handleMessage
        // starts the next request.
        JSONObject retObj = null;

        try {
            String permissionName = null;
            if (code == PermissionCode.SUCCESS) {
                Message msg = Message.obtain();
                msg.obj = param != null ? param.optString("permissionName") : null;
                msg.what = 1336;
                mainHandler.sendMessage(msg);
            }
            if (param != null) {
                retObj = new JSONObject(param.toString());
                permissionName = param.optString("permissionName");
            } else {
                retObj = new JSONObject();
            }

            retObj.put("respCode", code.getCode());
            retObj.put("respMsg", code.getMsg());

            //存放各个权限请求结果，已设置不再询问的记为-2
            String permissions = null;
            if (!TextUtils.isEmpty(permissionName) && grantResults != null) {

                // Example: permissionName "A,B" with grantResults [0,-1] and the stored flag set
                // for B becomes [0,-2]. The caller's array is changed in place, and index i
                // assumes grantResults follows permissionName order.
                String[] permissionArray = permissionName.split(",");
                for (int i = 0; i < permissionArray.length; i++) {
                    if (PermissionUtils.getBoolean(context, "HAS_BEEN_SET_NEVER_ASK_AGAIN_" + permissionArray[i], false)) {
                        grantResults[i] = -2;
                    }
                }
                // result is added only for SUCCESS; with any other code the reply carries just
                // respCode and respMsg.
                if (code == PermissionCode.SUCCESS) {
                    permissions = PermissionUtils.joinString(grantResults);
                    retObj.put("result", permissions);
                }

            } else {
                LogModule.d(TAG, "permissionName is null or grantResults is null");
            }

            // The copy keeps every field of param, so the callback echoes the request plus
            // respCode, respMsg and result.
            callback(funcName, cbFunc, retObj.toString());

        } catch (JSONException e) {
            LogModule.d(TAG, "jsonException: " + e);
        }

    }

    //回调函数
    public final String buildResponse(PermissionCode code, JSONObject result, JSONObject param) {
        // Builds the immediate reply for extendFunc in the same way notifyResult builds callbacks,
        // but result is added only for SUCCESS with a non-null result. extendFunc passes null, so
        // its replies never carry one. A JSONException yields an empty string.
        JSONObject retObj = null;

        try {
            if (param != null) {
                retObj = new JSONObject(param.toString());
            } else {
                retObj = new JSONObject();
            }

            retObj.put("respCode", code.getCode());
            retObj.put("respMsg", code.getMsg());

            if (code == PermissionCode.SUCCESS && result != null) {
                retObj.put("result", result);
            }
            return retObj.toString();

        } catch (JSONException e) {
            LogModule.d(TAG, "jsonException: " + e);
        }
        return "";
    }

    /**
     * 应用设置页
     */
    public final void showGoToSettingDialog(final PermissionHandler handler) {
        // Accepting stores permissionName in the static permissionString before opening settings
        // with REQUEST_CODE; onActivityResult needs that key to find the handler. Refusing reports
        // the current grant state without leaving the app.
        final String permissionName = handler.getPermissionName();
        final PermissionDialog dialog = new PermissionDialog(context);
        dialog.setCallback(new PermissionDialogListener() {
            @Override
            public void allow() {
                PermissionUtils.goSetting(PermissionRequestProxy.REQUEST_CODE, permissionString = permissionName, (Activity) context);
            }

            @Override
            public void refuse() {
                int[] grantResults = PermissionUtils.getGrantResults(context, handler.getPermissionArray());
                final PermissionRequestProxy proxy = handler.getPermissionRequestProxy();
                proxy.onPermissionResult(grantResults);
            }

            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }

            @Override
            public void dismiss() {

            }
        });
        Log.d("PermissionModule", "goToSettingPage: " + context.getClass().getName());
        // show() runs before the setters, so the message and both labels are applied to a dialog
        // that is already visible.
        dialog.show();
        dialog.setMessage(handler.getGotoSettingReason());
        dialog.setPositiveButtonText("去设置");
        dialog.setNegativeButtonText("退出");

    }

    /**
     * 处理权限请求前提示
     *
     * @param handler 权限申请前提示回调
     */

    public void needWithOneBtnDialog(final PermissionHandler handler) {
        // With getShowDialog() false the proxy proceeds at once. Otherwise allow proceeds, refuse
        // passes the current grant state to proxy.refuse, and only the positive label can be
        // replaced.
        if (handler.getShowDialog()) {
            PermissionDialog dialog = new PermissionDialog(context);
            dialog.setCallback(new PermissionDialogListener() {
                @Override
                public boolean handleMessage(Message msg) {
                    return false;
                }

                @Override
                public void allow() {
                    PermissionRequestProxy proxy = handler.getPermissionRequestProxy();
                    proxy.proceed();
                    LogModule.d(TAG, "needWithOneBtnDialog: proceed");
                }

                @Override
                public void refuse() {
                    int[] grantResults = PermissionUtils.getGrantResults(context, handler.getPermissionArray());
                    PermissionRequestProxy proxy = handler.getPermissionRequestProxy();
                    proxy.refuse(grantResults);
                    LogModule.d(TAG, "needWithOneBtnDialog: refuse");
                }

                @Override
                public void dismiss() {

                }
            });
            Log.d("PermissionModule", "needWithOneBtnDialog: " + context.getClass().getName());
            dialog.show();

            if (!TextUtils.isEmpty(handler.getPositiveText()))  //判空
            {
                dialog.setPositiveButtonText(handler.getPositiveText());        //按钮文字
            }
            // Called after show(); when the matching text is empty it may dismiss the dialog at
            // once and proceed.
            setDialogMessage(dialog, handler);  //先设置不同情况下的message

        } else {
            PermissionRequestProxy proxy = handler.getPermissionRequestProxy();
            proxy.proceed();
            LogModule.d(TAG, "show_dialog_flag is false, needWithOneBtnDialog: proceed");
        }
    }

    /**
     * 处理权限请求前提示
     *
     * @param handler
     */
    public final void needWithDialog(final PermissionHandler handler) {
        // getFirstTwoBtn picks the layout for the first prompt only; the retry after a denial in
        // onRequestPermissionsResult calls the two-button form directly.
        if (handler.getFirstTwoBtn()) {
            needWithTwoBtnDialog(handler);      //双按钮弹窗
            LogModule.d(TAG, "needWithTwoBtnDialog");
        } else {
            needWithOneBtnDialog(handler);      //单按钮弹窗
            LogModule.d(TAG, "needWithOneBtnDialog");
        }
    }

    /**
     * 处理权限请求前提示
     *
     * @param handler 权限申请前提示回调
     */

    public void needWithTwoBtnDialog(final PermissionHandler handler) {
        // Same flow as needWithOneBtnDialog, but both labels can be replaced; an empty text keeps
        // the dialog's own label.
        if (handler.getShowDialog()) {
            PermissionDialog dialog = new PermissionDialog(context);
            dialog.setCallback(new PermissionDialogListener() {
                @Override
                public boolean handleMessage(Message msg) {
                    return false;
                }

                @Override
                public void allow() {
                    PermissionRequestProxy proxy = handler.getPermissionRequestProxy();
                    proxy.proceed();
                    LogModule.d(TAG, "needWithTwoBtnDialog: proceed");
                }

                @Override
                public void refuse() {
                    int[] grantResults = PermissionUtils.getGrantResults(context, handler.getPermissionArray());
                    PermissionRequestProxy proxy = handler.getPermissionRequestProxy();
                    proxy.refuse(grantResults);
                    LogModule.d(TAG, "needWithTwoBtnDialog: refuse");
                }

                @Override
                public void dismiss() {

                }
            });

            Log.d("PermissionModule", "needWithTwoBtnDialog: " + context.getClass().getName());
            dialog.show();
            if (!TextUtils.isEmpty(handler.getPositiveText()))  //判空
            {
                dialog.setPositiveButtonText(handler.getPositiveText());        //按钮文字
            }
            if (!TextUtils.isEmpty(handler.getNegativeText())) {
                dialog.setNegativeButtonText(handler.getNegativeText());
            }
            setDialogMessage(dialog, handler);  //先设置不同情况下的message

        } else {
            PermissionRequestProxy proxy = handler.getPermissionRequestProxy();
            proxy.proceed();
            LogModule.d(TAG, "show_dialog_flag is false, needWithTwoBtnDialog: proceed");
        }
    }

    /**
     * Request count 0 uses the first-request text, and any later count uses the retry text. An
     * empty text dismisses the dialog and asks the system directly.
     */
    public final void setDialogMessage(PermissionDialog dialog, PermissionHandler permissionHandler) {
        String early_note = permissionHandler.getFirstText();
        String late_note = permissionHandler.getRetryText();

        // In this class the count is raised only in onRequestPermissionsResult after a denial, so
        // prompts before any system result see 0 and the retry dialog sees 1.
        if (permissionHandler.getRequestTimes() == 0) {
            if (!TextUtils.isEmpty(early_note))   //判空
            {
                dialog.setMessage(early_note);
            } else {
                dialog.dismiss(); //不显示
                permissionHandler.getPermissionRequestProxy().proceed();
            }
        } else {
            if (!TextUtils.isEmpty(late_note)) {
                dialog.setMessage(late_note);
            } else {
                dialog.dismiss(); //不显示
                permissionHandler.getPermissionRequestProxy().proceed();
            }
        }
    }



    /**
     * Requests whose permissionName was already a key in handlers when they arrived; handleMessage
     * moves them in once that key is freed.
     */
    public final List<PermissionNode> pendingNodes;
    /**
     * Registered requests keyed by permissionName; for onRequestPermissionsResult to find an
     * entry, the key must equal the comma-joined array the system returns.
     */
    public final Map<String, PermissionHandler> handlers;
    /**
     * Main-looper handler that advances the queue when notifyResult posts message 1336.
     */
    public final Handler mainHandler;
    /**
     * Static, so every PermissionModule instance shares it; it is non-empty only between accepting
     * the go-to-settings dialog and a matching onActivityResult.
     */
    public static String permissionString = "";


}
