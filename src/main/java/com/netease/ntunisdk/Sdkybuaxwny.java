/*
 * A channel plugin for the unified SDK that has no login, payment or account behaviour of its own
 * and runs device detection through native code, driven by JSON requests passed to extendFunc. A
 * "startEmulatorDetect" request reads game properties and request options, loads the native
 * library once per process, passes the ids to UniNetProxyJni and starts detection. It then spawns
 * a thread that waits on Flagclass.Detectfinish and reports the result through extendFuncCall and
 * the "EmulatorDetectResult" property. A "GetEmulatorResult" request logs the current result on a
 * background thread, but only after a start request has been accepted.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ybuax.Flagclass;
import com.netease.ybuax.UniNetProxyJni;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Sdkybuaxwny extends SdkBase {
    private static final String TAG = Sdkybuaxwny.class.getSimpleName();
    private static final String CHANNEL = "ybuaxwny";
    private static final String VER = "1.3.2";
    /**
     * Static so the GetEmulatorResult runnable can show its toast; the most recently constructed
     * instance's context is the one used.
     */
    private static Context context;

    /**
     * Set once a startEmulatorDetect call passes validation; it guards the one-time library load
     * and gates GetEmulatorResult.
     */
    private static boolean startunisec = false;
    private static String debugtag = "wnydebug";

    public Sdkybuaxwny(Context ctx) {
        super(ctx);
        context = ctx;
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        // Init completes at once with code 0, since there is no channel-side setup to wait for.
        if (listener != null)
            listener.finishInit(0);
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void checkOrder(OrderInfo order) {
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    public void extendFunc(String extendMap) {
        try {
            // A malformed string throws here and lands in the final catch, so nothing is started
            // and only a stack trace is printed.
            JSONObject inputAll = new JSONObject(extendMap);
            final String methodId = inputAll.optString("methodId");

            if ("startEmulatorDetect".equalsIgnoreCase(methodId)) {
                Flagclass.EB = SdkMgr.getInst().getPropInt("EB",0);
                Flagclass.jfGameId = SdkMgr.getInst().getPropStr("JF_GAMEID", "");
                // The caller's nonce becomes the uid; when it is absent, the device udid from
                // SdkMgr is used instead.
                String id = inputAll.optString("nonce", SdkMgr.getInst().getUdid());
                final boolean enableNetProxy = inputAll.optBoolean("enableNetProxy", false);
                final boolean uploadapk = inputAll.optBoolean("uploadapk", false);
                final boolean onlySetUid = inputAll.optBoolean("onlysetuid", false);
                // Timeout in seconds for the waiting thread, 40 when the key is missing.
                final int waittime = inputAll.optInt("waittime",40);

                // Both the JF_GAMEID property and the id must be non-empty; otherwise nothing is
                // set or started and only an error is logged.
                if (!TextUtils.isEmpty(Flagclass.jfGameId) && !TextUtils.isEmpty(id)) {

                    UniNetProxyJni.useUniNetProxy = enableNetProxy;
                    Flagclass.uploadapk = uploadapk;

                    // The library is loaded only on the first accepted call, because startunisec
                    // then stays true for the life of the process.
                    if (!startunisec) {
                        System.loadLibrary("ybuaxz");
                    }
                    UniNetProxyJni.setUid(Flagclass.jfGameId,id);

                    if (!onlySetUid) {
                        // Detection starts on each accepted call; onlysetuid skips it entirely.
                        Flagclass.Startybuax(Flagclass.EB);
                    }

                    // Waits up to waittime seconds for detection to finish, then reports the result
                    class ThreadWait extends Thread {
                        public void run() {
                            try {
                                // The boolean from tryAcquire is ignored, so whether the permit
                                // arrives or the timeout (40 seconds by default) passes, the
                                // result read next is reported.
                                Flagclass.Detectfinish.tryAcquire(waittime, TimeUnit.SECONDS);
                                int result = Flagclass.GetWnyklrieResult();

                                JSONObject json = new JSONObject();
                                json.put("methodId", "startEmulatorDetect");
                                json.put("result", result);

                                // Stored as a property as well as sent, so other code can read it
                                // without the callback.
                                SdkMgr.getInst().setPropInt("EmulatorDetectResult", result);

                                extendFuncCall(json.toString());
                            } catch (Exception waitException) {
                                Log.d(debugtag, "Exception : " + waitException.toString());
                            }
                        }
                    }
                    new ThreadWait().start();

                    UniSdkUtils.i(TAG, "triggered");
                    // Set only after the wait thread has started, which also marks the library as
                    // loaded.
                    startunisec = true;
                } else {
                    UniSdkUtils.e(TAG, "gameId or id invalid");
                }
            } else if ("GetEmulatorResult".equalsIgnoreCase(methodId)) {
                Runnable run = new Runnable() {
                    public void run() {
                        int result = Flagclass.GetWnyklrieResult();
                        String resultText;
                        // Only 1 and 0 get labels; any other value, for example -1, is logged as
                        // "error".
                        if (result == 1) {
                            resultText = "模拟器";
                        } else if (result == 0) {
                            resultText = "手机";
                        } else {
                            resultText = "error";
                        }
                        Log.d(debugtag, "result : " + resultText);
                        // The toast is shown only for game id "g0"; other games get just the log
                        // line.
                        if (Flagclass.jfGameId.equals("g0")) {
                            // This background thread needs its own Looper for Toast, and loop()
                            // then keeps the thread running after the toast is shown.
                            Looper.prepare();
                            Toast.makeText(context,resultText,Toast.LENGTH_LONG).show();
                            Looper.loop();
                        }
                    }
                };
                // Before any accepted start request, this call is silently ignored.
                if(startunisec)
                {
                    new Thread(run).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
