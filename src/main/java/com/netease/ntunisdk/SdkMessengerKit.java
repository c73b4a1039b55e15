/*
 * Sends "MessengerPostData" requests to MessengerKit on a background thread and sends the
 * library's result code back through extendFuncCall. init must run before extendFunc, because init
 * starts MessengerKit and creates the HandlerThread and handler that extendFunc posts to.
 * extendFunc removes the routing fields, adds the Base64 form of MESSENGERKIT_KEY as "heheky" and
 * queues the JSON object. The handler thread turns it into a string and calls messengerPostData,
 * whose callback builds a reply from the result code. exit stops the thread and the library;
 * login, order and user-info methods are empty or return null.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.ntmessengerkit.MessengerKit;
import com.netease.ntmessengerkit.MessengerKitCallBack;
import com.netease.ntmessengerkit.ShareUtils.LogUtil;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkMessengerKit extends SdkBase {

    private static final String TAG = "SdkMessengerKit";
    private static final String CHANNEL = "messengerKit";
    private static final String METHOD_MESSENGER_POST_DATA = "MessengerPostData";
    /**
     * Created and started in init; extendFunc posts to mHandler, so a call before init has no
     * handler to post to.
     */
    private HandlerThread mHandlerThread;
    private FHandler mHandler;

    public SdkMessengerKit(Context c) {
        super(c);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    public void init(OnFinishInitListener callback) {
        UniSdkUtils.i(TAG, "init...");
        // Library debug logging is on only when the DEBUG_MODE property equals 1; a missing
        // property reads as 0 and leaves it off.
        LogUtil.setIsDebug(SdkMgr.getInst().getPropInt("DEBUG_MODE", 0) == 1);
        MessengerKit.getInstance().init(myCtx);
        mHandlerThread = new HandlerThread("UniMessengerKitHandlerThread");
        mHandlerThread.start();
        // The handler runs on the HandlerThread's looper, so the string conversion and the
        // MessengerKit call happen off the caller's thread; msg.what is never checked.
        mHandler = new FHandler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // msg.obj is cast to JSONObject; any exception, a failed cast included, is
                    // logged and the message is dropped, so the looper keeps running.
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    messengerPostData(jsonObject.toString());
                } catch (Exception e) {
                    LogUtil.d(TAG, "handleMessage unknown error : " + e);
                }
            }
        };
        // A null callback is allowed; otherwise init always reports 0.
        if (callback != null) {
            callback.finishInit(0);
        }
    }

    protected void doSepcialConfigVal(JSONObject jParam) {
        doConfigVal(jParam, "MESSENGERKIT_KEY");
    }

    @Override
    public void extendFunc(final String sParams) {
        UniSdkUtils.i(TAG, "extendFunc json = " + sParams);
        try {
            JSONObject jsonObject = new JSONObject(sParams);
            String channel = jsonObject.optString("channel");
            if (TextUtils.isEmpty(channel)) {
                UniSdkUtils.w(TAG, "extendFunc: channel is not exist");
                return;
            }
            String methodId = jsonObject.optString("methodId");
            if (TextUtils.isEmpty(methodId)) {
                UniSdkUtils.w(TAG, "extendFunc: methodId is not exist");
                return;
            }
            // Case-sensitive match against "messengerKit"; a request for another channel is logged
            // and dropped with no reply.
            if (!getChannel().equals(channel)) {
                UniSdkUtils.w(TAG, "not for this");
                return;
            }
            // Any other methodId is ignored silently, with no reply.
            if (METHOD_MESSENGER_POST_DATA.equals(methodId)) {
                // Only the routing keys are removed, so every other field of the request reaches
                // MessengerKit unchanged, together with "heheky".
                jsonObject.remove("channel");
                jsonObject.remove("methodId");
                jsonObject.put("heheky",
                        Base64.encodeToString(getPropStr("MESSENGERKIT_KEY").getBytes(),
                                Base64.DEFAULT));
                // hand the data off to the background handler thread
                Message message = Message.obtain();
                // The handler ignores what; only obj is used.
                message.what = 1;
                message.obj = jsonObject;
                mHandler.sendMessage(message);
            }
        } catch (JSONException e) {
            // A malformed request string is only logged and gets no reply.
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
    }

    private void messengerPostData(final String jsonObject) {
        UniSdkUtils.i(TAG, "messengerPostData jsonObject = " + jsonObject);
        // The result comes back through the callback; onResult builds
        // {"channel":"messengerKit","methodId":"MessengerPostData","state":code} and adds a
        // readable error text for codes 1 to 6, so code 4 gives state 4 with the text about an
        // invalid logurl.
        MessengerKit.getInstance().startMessenger(
                jsonObject,
                new MessengerKitCallBack() {
                    @Override
                    public void onResult(int code) {
                        UniSdkUtils.i(TAG, "onResult code = " + code);
                        JSONObject obj = new JSONObject();
                        try {
                            obj.putOpt("channel", CHANNEL);
                            obj.putOpt("methodId", METHOD_MESSENGER_POST_DATA);
                            obj.putOpt("state", code);
                            String error = null;
                            switch (code) {
                                case 1:
                                    error = "参数类型错误";
                                    break;
                                case 2:
                                    error = "header json格式错误";
                                    break;
                                case 3:
                                    error = "log json格式错误";
                                    break;
                                case 4:
                                    error = "logurl不是有效的URL";
                                    break;
                                case 5:
                                    error = "参数缺失";
                                    break;
                                case 6:
                                    error = "其他原因落地失败";
                                    break;
                                default:
                                    break;
                            }
                            // For code 0 or any code not listed, error stays null, and org.json
                            // putOpt skips a null value, so the reply has no "error" key.
                            obj.putOpt("error", error);
                            UniSdkUtils.i(TAG, "messengerPostData obj = " + obj.toString());
                            extendFuncCall(obj.toString());
                        } catch (JSONException e) {
                            UniSdkUtils.e(TAG, "messengerPostData JSONException : " + e.getMessage());
                        }
                    }
                });
    }

    @Override
    public void exit() {
        UniSdkUtils.i(TAG, "exit...");
        try {
            // Quitting the looper drops messages still queued; if init never ran, the exception is
            // only logged and super.exit still runs.
            mHandlerThread.quit();
            MessengerKit.getInstance().quit();
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "exit unknown error: " + e);
        }
        super.exit();
    }

    public String getChannel() {
        return CHANNEL;
    }

    public String getSDKVersion() {
        return "1.1.2";
    }

    public String getLoginUid() {
        return null;
    }

    public String getLoginSession() {
        return null;
    }

    protected String getUniSDKVersion() {
        return "1.1.2";
    }

    public void login() {
    }

    public void openManager() {
    }

    public void logout() {
    }

    @Override
    public void checkOrder(OrderInfo aOrder) {
    }

    public void upLoadUserInfo() {
    }

    /**
     * Binds the handler to a given looper; init subclasses it on the spot to add handleMessage.
     */
    private static class FHandler extends Handler {

        public FHandler(Looper looper) {
            super(looper);
        }
    }
}
