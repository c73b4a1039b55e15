/*
 * Sends a request by handing it to one of two native methods, chosen by the URL's scheme prefix.
 */
package com.netease.pharos.network;

import android.text.TextUtils;

import com.netease.pharos.util.LogUtil;

import java.io.IOException;
import java.util.Map;

public class NetUtil {
    private static final String TAG = "NetUtil";
    static {
    	// Runs once when the class is initialized, before any native method here can be called.
    	System.loadLibrary("androidmainruns");
    }
    public static Object doHttpReq(String pUrl, Map<String, Object> pParams, String pCharset, Map<String, String> pHeaderMap, NetworkDealer pDealer) throws IOException {
        LogUtil.i(TAG, "NetUtil [doHttpReq]");
        LogUtil.i(TAG,"NetUtil [doHttpReq] pUrl=" + pUrl);
        // Returned as is when the URL is empty or not http(s)
        Object responent = 11;

        if (!TextUtils.isEmpty(pUrl)) {
            // The https test comes first because every https URL also starts with "http" and would
            // otherwise take the plain HTTP path.
            if (pUrl.startsWith("https")) {
                responent = excuteHttpsReq(pUrl, pParams, pCharset, pHeaderMap, pDealer);
            } else if (pUrl.startsWith("http")) {
                responent = excuteHttpReq(pUrl, pParams, pCharset, pHeaderMap, pDealer);
            }
        } else {
            // TextUtils.isEmpty treats null as empty too, so a null URL also ends here and gets
            // the default.
            LogUtil.i(TAG, "NetUtil [doHttpReq] pUrl error");
        }


        return responent;
    }
    
    public native static Object excuteHttpReq(String pUrl, Map<String, Object> pParams, String pCharset, Map<String, String> pHeaderMap, NetworkDealer pDealer) throws IOException;
    
    public native static Object excuteHttpsReq(String pUrl, Map<String, Object> pParams, String pCharset, Map<String, String> pHeaderMap, NetworkDealer pDealer) throws IOException;
}
