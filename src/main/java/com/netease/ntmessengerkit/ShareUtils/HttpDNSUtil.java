package com.netease.ntmessengerkit.ShareUtils;

import android.content.Context;

import com.netease.httpdns.HttpDNSProxy;
import com.netease.httpdns.HttpDnsCallBack;
import com.netease.ntmessengerkit.MessengerKit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDNSUtil {

    private static final String TAG = HttpDNSUtil.class.getSimpleName();
    /**
     * 初始化HttpDNSProxy
     * @param context 上下文
     */
    public HttpDNSUtil(Context context) {
        HttpDNSProxy.getInstance().init(context);
    }
    /**
     * HttpDNS方案处理，解析结果存入MessengerKit的IP表
     *
     * @param jsonObject HttpDNS请求参数
     * @param countDownLatch 回调完成后计数减一
     */
    public void executeHttpDNS(JSONObject jsonObject, final CountDownLatch countDownLatch) {
        HttpDNSProxy.getInstance().httpdns(jsonObject, new HttpDnsCallBack() {
            @Override
            public void onResult(int event, JSONObject jsonObject) {
                LogUtil.d(TAG, "onResult: code = " + event + " | jsonObject = " + jsonObject.toString());
                // Results are used for event 0, 2 or 3, and for any five-digit code beginning with
                // 2, such as 20000 to 29999.
                if (event == 0 || event == 3
                        || event == 2 || 2 == (event / 10000)) {
                    try {
                        String domain = jsonObject.getString("domain");
                        JSONObject ips = new JSONObject();
                        // httpdnsips takes priority over dnsips; when neither field is present,
                        // reading addrs from the empty object gives null and the catch below
                        // skips the result.
                        if(jsonObject.has("httpdnsips")) {//如果有httpdnsips字段，就用这个字段
                            ips = jsonObject.optJSONObject("httpdnsips");
                        } else if(jsonObject.has("dnsips") && !jsonObject.has("httpdnsips")) {
                            ips = jsonObject.optJSONObject("dnsips");
                        }
                        JSONArray addrs = ips.optJSONArray("addrs");
                        List<String> ipList = new ArrayList<>();
                        for (int i = 0; i < addrs.length(); i++) {
                            ipList.add(addrs.optString(i));
                        }
                        // The map is fetched under the instance lock, but put itself runs without
                        // it, so readers on other threads are not synchronized with this write.
                        MessengerKit.getInstance().getHttpDNSIPMap().put(domain, ipList);
                    } catch (JSONException | RuntimeException e) {
                        LogUtil.e(TAG, "onResult: " + e.toString());
                    }
                }
                // Reached on every result, including ignored events and caught errors, so the
                // waiting thread is always released.
                countDownLatch.countDown();
            }
        });
    }

}
