/*
 * Adapts the AppsFlyer SDK to the SdkBase channel interface as an advertising channel with no
 * login or payment: login, logout, order and user-info methods are empty and the session getters
 * return null. Real work arrives through extendFunc as a JSON string naming a methodId, which is
 * dispatched to OneLink generation, partner sharing filters or purchase validation. Results come
 * back asynchronously through extendFuncCall as the original request JSON with response fields
 * added, so a caller can match each reply to its request.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkAppsflyerAd extends SdkBase {
    private static final String TAG = "SdkAppsflyerAd";
    private static final String CHANNEL = "appsflyer";
    private static final String VER = "6.9.2";

    private static final String METHOD_GENERATE_ONELINK = "generateOneLink";
    private static final String METHOD_SET_SHARING_FILTER = "setSharingFilterForPartners";
    private static final String METHOD_VALIDATE_LOG_PURCHASE = "validateAndLogInAppPurchase";

    public SdkAppsflyerAd(Context context) {
        // The inner-mode flags are set at construction, so they are in place before init or any
        // other call.
        super(context);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_ADVERTISING_CHANNEL", true);
    }


    public void init(OnFinishInitListener onFinishInitListener) {
        // Nothing needs preparing, so the listener is told at once with code 0.
        onFinishInitListener.finishInit(0);
    }

    public void login() {
    }

    public void logout() {
    }

    public String getLoginUid() {
        return null;
    }

    public String getLoginSession() {
        return null;
    }


    @Override
    public void checkOrder(OrderInfo pInfo) {
    }

    public void upLoadUserInfo() {
    }

    public void openManager() {
    }

    public String getChannel() {
        return CHANNEL;
    }

    public String getSDKVersion() {
        return VER;
    }

    protected String getUniSDKVersion() {
        // Yields "6.9.2(1)" from VER.
        return VER + "(1)";
    }

    @Override
    public void extendFunc(String params) {
        UniSdkUtils.i(TAG, "extendFunc: " + params);
        // Starts empty so the catch block can tell whether parsing got as far as reading the
        // channel; if params is not valid JSON, no reply is sent.
        String channelName = "";
        try {
            JSONObject jsonObject = new JSONObject(params);
            String methodId = jsonObject.optString("methodId");
            channelName = jsonObject.optString("channel");
            // An empty or missing channel is accepted; only a different non-empty channel name is
            // rejected, and that gets no callback.
            if (!TextUtils.isEmpty(channelName) && !CHANNEL.equals(channelName)) {
                UniSdkUtils.e(TAG, "invalid channel");
                return;
            }

            if (METHOD_GENERATE_ONELINK.equals(methodId)) {
                // 生成Appsflyer OneLink
                generateOneLink(jsonObject);
            } else if (METHOD_SET_SHARING_FILTER.equals(methodId)) {
                // For example "a,b" is split into ["a","b"], while a value with no comma is passed
                // as a single partner.
                String partners = jsonObject.optString("partners");
                if (partners.contains(",")) {
                    String[] partnersArray = partners.split(",");
                    AppsFlyerLib.getInstance().setSharingFilterForPartners(partnersArray);
                } else {
                    AppsFlyerLib.getInstance().setSharingFilterForPartners(partners);
                }
            } else if (METHOD_VALIDATE_LOG_PURCHASE.equals(methodId)) {
                // The listener is registered before validateAndLogInAppPurchase is called so the
                // result reaches it; both callbacks write errCode (0 or -1) and an empty data
                // object into the request and return it through extendFuncCall.
                AppsFlyerLib.getInstance().registerValidatorListener(myCtx, new AppsFlyerInAppPurchaseValidatorListener() {
                    public void onValidateInApp() {
                        UniSdkUtils.d(TAG, "Purchase validated successfully");
                        try {
                            jsonObject.put("errCode", 0);
                            jsonObject.put("data", new JSONObject());
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    public void onValidateInAppFailure(String error) {
                        UniSdkUtils.d(TAG, "onValidateInAppFailure called: " + error);
                        try {
                            jsonObject.put("errCode", -1);
                            jsonObject.put("errMsg", error);
                            jsonObject.put("data", new JSONObject());
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Missing fields read as empty strings through optString.
                String publicKey = jsonObject.optString("publicKey");
                String signature = jsonObject.optString("signature");
                String originalJson = jsonObject.optString("originalJson");
                String amount = jsonObject.optString("price");
                String currencyId = jsonObject.optString("currency");
                JSONObject additionalParamsJson = jsonObject.optJSONObject("additionalParameters");
                String additionalParameters = JsonUtils.obj2str(JsonUtils.jsonToMap(additionalParamsJson));
                AppsFlyerLib.getInstance().validateAndLogInAppPurchase(myCtx, publicKey, signature, originalJson, amount,
                        currencyId, additionalParameters);
            } else if (!TextUtils.isEmpty(channelName)) {
                jsonObject.put("respCode", 1);
                jsonObject.put("respMsg", "methodId not exist");
                extendFuncCall(jsonObject.toString());
            }

        } catch (Exception e) {
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            // The request is reparsed rather than reusing the partly modified object, and respCode
            // 10000 carries the exception message; a failure while building this reply is
            // swallowed.
            if (!TextUtils.isEmpty(channelName)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(params);
                    jsonObject.put("respCode", 10000);
                    jsonObject.put("respMsg", "unknow error:" + e.getMessage());
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException e1) {

                }
            }
        }
    }

    /**
     * Builds an invite OneLink from the request and reports it asynchronously; an empty
     * onelinkTemplateId logs an error and produces no callback at all.
     */
    private void generateOneLink(JSONObject jsonObject) {
        String onelinkTemplateId = jsonObject.optString("onelinkTemplateId");
        if (TextUtils.isEmpty(onelinkTemplateId)) {
            UniSdkUtils.e(TAG, "onelinkTemplateId is empty");
            return;
        }
        // The template must be set on AppsFlyerLib before generateInviteUrl creates the generator.
        AppsFlyerLib.getInstance().setAppInviteOneLink(onelinkTemplateId);
        LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(myCtx.getApplicationContext());
        JSONObject linkParams = jsonObject.optJSONObject("linkParams");
        if (linkParams != null) {
            Iterator<String> it = linkParams.keys();
            while (it.hasNext()) {
                String key = it.next();
                // optString turns any value type into its string form, so numbers and booleans in
                // linkParams are sent as text.
                linkGenerator.addParameter(key, linkParams.optString(key));
            }
        }
        String campaign = jsonObject.optString("linkCampaign");
        if (!TextUtils.isEmpty(campaign)) {
            linkGenerator.setCampaign(campaign);
        }
        String channel = jsonObject.optString("linkChannel");
        if (!TextUtils.isEmpty(channel)) {
            linkGenerator.setChannel(channel);
        }
        // Both outcomes report respCode 0 with "succ"; the caller tells them apart by
        // onelinkCbCode, which is 200 with the link in onelink or 199 with the reason in
        // onelinkErrMsg.
        LinkGenerator.ResponseListener onDeepLinkListener = new LinkGenerator.ResponseListener() {
            public void onResponse(String s) {
                UniSdkUtils.d(TAG, "Share invite link: " + s);
                try {
                    jsonObject.putOpt("respCode", 0);
                    jsonObject.putOpt("respMsg", "succ");
                    jsonObject.putOpt("onelinkCbCode", 200);
                    jsonObject.putOpt("onelink", s);
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onResponseError(String s) {
                UniSdkUtils.d(TAG, "onResponseError called");
                try {
                    jsonObject.putOpt("respCode", 0);
                    jsonObject.putOpt("respMsg", "succ");
                    jsonObject.putOpt("onelinkCbCode", 199);
                    jsonObject.putOpt("onelinkErrMsg", s);
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        linkGenerator.generateLink(myCtx.getApplicationContext(), onDeepLinkListener);
    }
}
