/*
 * Forwards custom tracking events to ad channels through AdvertMgr, and to other SDK instances
 * flagged as tracking channels. init copies the game id, the EB feature and an advertising id into
 * AdvertMgr properties, then starts AdvertMgr. extendFunc accepts ntTrackCustomEvent or
 * trackCustomEvent for channel "ngadvert", removes the routing fields and passes the rest to
 * trackCustomEvent; otherwise it replies with a respCode. trackCustomEvent first fans out by
 * reflection in spcTrackEvent, then sends the event either to an explicit ad_channel list or to
 * the values stored under known channel keys. login fakes a logged-in state with a fixed uid and
 * session.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.advertSdk.base.AdvertMgr;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.GaidUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkNGAdvert extends SdkBase {
    private static final String TAG = "UniSDK ngadvert";
    private static final String SDK_VERSION = "1.1.4";
    private static final String CHANNEL = "ngadvert";
    private static final String METHOD_NGADVERT_TRACK_EVENT = "ngAdvertTrackEvent";
    /**
     * Keys looked up in the event JSON when it has no ad_channel; each key found is sent to
     * AdvertMgr.trackEvent with its value as the param string.
     */
    private final HashSet<String> advertListConst = new HashSet<>();
    /**
     * Keys whose values are sent through SdkMgr.ntExtendFunc instead of AdvertMgr.
     */
    private final HashSet<String> newAdList = new HashSet<>();
    /**
     * Stays null until the first spcTrackEvent call, which builds it once; instances added to the
     * SDK map later are never picked up.
     */
    private HashSet<SdkBase> adInstSet;
    /**
     * Reflective handle to SdkBase.trackCustomEvent(String, String); if the lookup fails it stays
     * null and the fan-out is skipped.
     */
    private Method mtTrackEvent;

    public SdkNGAdvert(Context ctx) {
        super(ctx);
        setPropInt("INNER_MODE_NO_PAY", 1);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        this.initAdvertListConst();
    }

    private void initAdvertListConst() {
        this.advertListConst.add("appsflyer");
        this.advertListConst.add("adjust");
        this.advertListConst.add("firebase");
        this.advertListConst.add("facebook");
        this.advertListConst.add("singular");
        this.advertListConst.add("segment");
        this.newAdList.add("mrgs");
    }

    public void init(OnFinishInitListener callback) {
        UniSdkUtils.d(TAG, "init...");
        // The game id is copied only when it is set and not empty.
        if (!TextUtils.isEmpty(SdkMgr.getInst().getPropStr("JF_GAMEID"))) {
            AdvertMgr.getInst().setPropStr("JF_GAMEID", SdkMgr.getInst().getPropStr("JF_GAMEID"));
        }

        if (SdkMgr.getInst().hasFeature("EB")) {
            AdvertMgr.getInst().setPropStr("EB", "1");
        }

        try {
            // Class.forName tests at run time whether GaidUtils$Callback exists; if it does not,
            // the exception is printed and the advertising-id step is skipped without failing
            // init.
            Class callbackCls = Class.forName("com.netease.ntunisdk.base.utils.GaidUtils$Callback");
            if (callbackCls != null) {
                UniSdkUtils.d(TAG, "GaidUtils$Callback is ready.");
                // The same two properties are set from the value returned now, when it is not
                // empty, and from the callback's value whenever the callback runs.
                String gaid = GaidUtils.getCachedGaid(new GaidUtils.Callback() {
                    public void done(String gaid) {
                        UniSdkUtils.d(TAG, "gaid = " + gaid);
                        AdvertMgr.getInst().setPropStr("UNISDK_DEVICE_ID", gaid);
                        AdvertMgr.getInst().setPropStr("ANDROID_ADVERTISING_ID", gaid);
                    }
                });
                if (!TextUtils.isEmpty(gaid)) {
                    UniSdkUtils.d(TAG, "gaid = " + gaid);
                    AdvertMgr.getInst().setPropStr("UNISDK_DEVICE_ID", gaid);
                    AdvertMgr.getInst().setPropStr("ANDROID_ADVERTISING_ID", gaid);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        this.registerExtendFunc();
        AdvertMgr.getInst().init(this.myCtx);
        // init reports 0 whether or not the advertising id was found.
        callback.finishInit(0);
    }

    public void login() {
        // Fixed placeholder values; getLoginUid and getLoginSession return them only while
        // hasLogin() is true, and "" and "not_login" otherwise.
        setPropStr("UIN", "NGAdvertUid");
        setPropStr("SESSION", "NGAdvertSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    public void openManager() {

    }

    public void logout() {

    }

    @Override
    public void checkOrder(OrderInfo aOrder) {
    }

    public String getChannel() {
        return CHANNEL;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getLoginUid() {
        if (this.hasLogin()) {
            return getPropStr("UIN");
        }
        return "";
    }

    public String getLoginSession() {
        if (this.hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

    public void upLoadUserInfo() {

    }

    @Override
    public void exit() {
        AdvertMgr.getInst().exit();
    }

    protected void trackCustomEvent(String eventName, String param) {
        // The fan-out runs before the checks below, so flagged instances receive the event even
        // when the name or the param is empty.
        this.spcTrackEvent(eventName, param);
        if (TextUtils.isEmpty(eventName)) {
            UniSdkUtils.w(TAG, "eventName is empty");
        } else if (TextUtils.isEmpty(param)) {
            UniSdkUtils.w(TAG, "json param is empty");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(param);
                String adChannel = jsonObject.optString("ad_channel");
                String[] adChannels;
                if (!TextUtils.isEmpty(adChannel)) {
                    UniSdkUtils.d(TAG, "ad_channel = " + adChannel);
                    jsonObject.remove("ad_channel");
                    // With ad_channel "a;b" and the remaining JSON {"v":1}, trackEvent is called
                    // twice, for "a" and "b", each with "{\"v\":1}"; an empty segment such as in
                    // "a;;b" is passed on as an empty channel name.
                    adChannels = adChannel.split(";");
                    if (adChannels != null && adChannels.length > 0) {
                        for (String ad : adChannels) {
                            AdvertMgr.getInst().trackEvent(eventName, ad, jsonObject.toString(), null);
                        }
                    }
                } else {
                    // Without ad_channel, each known key present in the param sends its value,
                    // read with optString so a nested object arrives as its JSON text, to
                    // AdvertMgr under that key's channel name.
                    for (String it : this.advertListConst) {
                        if (jsonObject.has(it)) {
                            adChannel = jsonObject.optString(it);
                            UniSdkUtils.d(TAG, "adCh = " + it + ", param = " + adChannel);
                            AdvertMgr.getInst().trackEvent(eventName, it, adChannel, null);
                        }
                    }

                    for (String ad : this.newAdList) {
                        if (jsonObject.has(ad)) {
                            adChannel = jsonObject.optString(ad);
                            JSONObject extendJson = new JSONObject();
                            // A value that JsonUtils.isJson accepts is nested as an object under
                            // paramJson; any other value is passed as text under paramStr.
                            if (JsonUtils.isJson(adChannel)) {
                                extendJson.put("paramJson", new JSONObject(adChannel));
                            } else {
                                extendJson.put("paramStr", adChannel);
                            }

                            extendJson.put("channel", ad);
                            extendJson.put("methodId", METHOD_NGADVERT_TRACK_EVENT);
                            extendJson.put("eventName", eventName);
                            UniSdkUtils.d(TAG, "newAd extendJson = " + extendJson.toString());
                            // Sent with channel set to the key and methodId ngAdvertTrackEvent.
                            SdkMgr.getInst().ntExtendFunc(extendJson.toString());
                        }
                    }
                }
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "json param parse error");
                e.printStackTrace();
            }
        }

    }

    private void spcTrackEvent(String eventName, String param) {
        try {
            if (this.adInstSet == null) {
                this.adInstSet = new HashSet<>();
                Class cls = SdkBase.class;

                Map map;
                try {
                    // Collects every value in SdkMgr's instance map with a nonzero
                    // INNER_MODE_TRACKING_CHANNEL, then the manager itself when it is flagged; the
                    // HashSet keeps an instance only once.
                    map = ((SdkBase) SdkMgr.getInst()).getSdkInstMap();
                    UniSdkUtils.i(TAG, "map: " + map);
                    for (SdkBase sdkInst : (Collection<SdkBase>) map.values()) {
                        if (sdkInst.getPropInt("INNER_MODE_TRACKING_CHANNEL", 0) != 0) {
                            this.adInstSet.add(sdkInst);
                        }
                    }

                    SdkBase sdkInst = (SdkBase) SdkMgr.getInst();
                    if (sdkInst.getPropInt("INNER_MODE_TRACKING_CHANNEL", 0) != 0) {
                        this.adInstSet.add(sdkInst);
                    }

                    // The method is looked up on SdkBase and made accessible, so the protected
                    // method can be invoked on every instance, and Method.invoke dispatches to
                    // each subclass's override.
                    this.mtTrackEvent = cls.getDeclaredMethod("trackCustomEvent",
                            String.class, String.class);
                    this.mtTrackEvent.setAccessible(true);
                    UniSdkUtils.i(TAG, "set: " + this.adInstSet);
                    UniSdkUtils.i(TAG, "method: " + this.mtTrackEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (this.mtTrackEvent != null && !this.adInstSet.isEmpty()) {

                for (SdkBase sdkInst : this.adInstSet) {
                    try {
                        // Exceptions are caught per instance, so one failing instance does not
                        // stop calls to the rest.
                        mtTrackEvent.invoke(sdkInst, eventName, param);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void extendFunc(String paramStr) {
        UniSdkUtils.i(TAG, "extendFunc:" + paramStr);
        JSONObject json = new JSONObject();
        String channel = "";

        try {
            json = new JSONObject(paramStr);
            String methodId = json.optString("methodId");
            channel = json.optString("channel");
            // Case-insensitive match; a request for another channel returns without any reply.
            if (!CHANNEL.equalsIgnoreCase(channel)) {
                return;
            }

            // An unknown methodId gets the request echoed back with respCode 1.
            if (!"ntTrackCustomEvent".equalsIgnoreCase(methodId) && !"trackCustomEvent".equalsIgnoreCase(methodId)) {
                if (!TextUtils.isEmpty(channel)) {
                    json.put("respCode", 1);
                    json.put("respMsg", "methodId not exist");
                    this.extendFuncCall(json.toString());
                }
            } else {
                String eventName = json.optString("eventName");
                if (TextUtils.isEmpty(eventName)) {
                    // A missing or empty eventName gets respCode 2 and no tracking.
                    json.put("respCode", 2);
                    json.put("respMsg", "event required");
                    this.extendFuncCall(json.toString());
                } else {
                    // With
                    // {"channel":"ngadvert","methodId":"trackCustomEvent","eventName":"e","ad_channel":"a","v":1},
                    // trackCustomEvent receives "e" and {"ad_channel":"a","v":1}, which ends in
                    // trackEvent("e","a","{\"v\":1}",null).
                    json.remove("methodId");
                    json.remove("eventName");
                    json.remove("channel");
                    this.trackCustomEvent(eventName, json.toString());
                }
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            // A reply with respCode 10000 is sent only if the channel was read; when paramStr
            // itself fails to parse, channel is still "" and nothing is sent.
            if (!TextUtils.isEmpty(channel)) {
                try {
                    json.put("respCode", 10000);
                    json.put("respMsg", "unknow error:" + e.getMessage());
                    this.extendFuncCall(json.toString());
                } catch (JSONException e1) {
                }
            }
        }

    }

    private void registerExtendFunc() {
    }
}
