/*
 * Posts one stored log record to its server and reports the outcome as a code. submit passes the
 * record's URL, header and body through EncryptJsonContent.decrypt, turns the header JSON into a
 * map, and posts once through HttpUtil.cycleSubmit. For Orbit or Pharos records flagged for
 * HTTPDNS whose host has no cached IPs, it starts an HTTPDNS lookup before that post. If the post
 * then fails, it waits on the shared latch and retries against each resolved IP. getJsonString
 * adds the kit and OS versions to the body before every attempt.
 */
package com.netease.ntmessengerkit.ShareUtils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntmessengerkit.MessengerKit;
import com.netease.ntmessengerkit.database.SubmitLogTable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * submitData executor
 */
public class SubmitDataUtil {

    private static final String TAG = "SubmitDataUtil";

    /**
     * Set once submit starts an HTTPDNS lookup; only then does a failed post go on to the IP
     * retries.
     */
    private boolean isDns;

    /**
     * Handed to HttpDNSUtil.executeHttpDNS and awaited after a failed post; with a count of one, a
     * single countdown releases every later await on this instance.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);

    /**
     * submit data
     *
     * @param context
     */
    public int submit(Context context, SubmitLogTable submitLogTable) {
        // Returns 0 when the first post succeeds, 1 when a retry against an HTTPDNS IP succeeds,
        // and 3 when the header is empty after decrypt. Every other failure returns 2, including a
        // malformed URL, bad header JSON or an interrupted wait.
        LogUtil.d(TAG, "submit");
        try {
            String source = submitLogTable.getSource();
            String url = submitLogTable.getLogurl();
            int httpdns = submitLogTable.getHttpdns();
            String header = submitLogTable.getHeader();
            String data = submitLogTable.getLog();
            String decodeUrl = EncryptJsonContent.decrypt(url);
            String decodeheader = EncryptJsonContent.decrypt(header);
            String decodedata = EncryptJsonContent.decrypt(data);

            if (TextUtils.isEmpty(decodeheader)) {
                return 3;
            }

            Map<String, String> headers = new HashMap<String, String>();
            // The literal UniMessenger means no headers, so the map stays empty; any other value
            // must be a JSON object, and each of its values is stored in string form.
            if (!"UniMessenger".equals(decodeheader)) {
                JSONObject jsonObject = new JSONObject(decodeheader);
                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String headerKey = iterator.next().toString();
                    String headerValue = jsonObject.get(headerKey).toString();
                    headers.put(headerKey, headerValue);
                }
            }

            URL httpUrl = new URL(decodeUrl);
            String host = httpUrl.getHost();

            //resolve the host through HTTPDNS if it is not cached yet
            if (httpdns == 1 && !"httpdns".equals(source) && ("Orbit".equalsIgnoreCase(source) || "Pharos".equalsIgnoreCase(source))) {
                if (!MessengerKit.getInstance().getHttpDNSIPMap().containsKey(host)) {
                    HttpDNSUtil httpDNSUtil = new HttpDNSUtil(context);
                    JSONObject value = new JSONObject();
                    try {
                        value.putOpt("domain", host);
                        value.putOpt("timeout", "5");
                        value.putOpt("oversea", "0");
                        value.putOpt("httpdnsonly", "false");
                    } catch (JSONException e) {
                        LogUtil.e(TAG, "run: " + e.toString());
                    }
                    // Marked before the lookup starts so that the failure branch knows to wait on
                    // the latch.
                    isDns = true;
                    httpDNSUtil.executeHttpDNS(value, countDownLatch);
                }
            }

            String resultURLStr;

            // The first post goes to the original host name; the IP retries below run only if this
            // returns -1.
            resultURLStr = HttpUtil.cycleSubmit(decodeUrl, getJsonString(decodedata), "UTF-8", 3, host, headers);
            LogUtil.d(TAG, "submit: resultURLStr = " + resultURLStr);
            //send success
            if (!"-1".equals(resultURLStr)) {
                return 0;
            } else {//send failed
                //if no access to HTTPDNS or already have access to HTTPDNS
                if (!isDns) {
                    return 2;
                }
                // Waits only while the IP map still lacks the host; if the lookup has already
                // filled it, the retry goes ahead at once.
                if (!MessengerKit.getInstance().getHttpDNSIPMap().containsKey(host)) {
                    countDownLatch.await();
                }
                if (MessengerKit.getInstance().getHttpDNSIPMap().containsKey(host)) {
                    List<String> ipString = MessengerKit.getInstance().getHttpDNSIPMap().get(host);
                    if (ipString != null) {
                        for (int i = 0; i < ipString.size(); i++) {
                            LogUtil.d(TAG, "ipsString : " + ipString.get(i));
                            // Each IP replaces the first occurrence of the host in the URL, and
                            // the host name is still passed along. For host h with IPs [a, b], the
                            // URL with h swapped for a is tried, then b, and the first result
                            // other than -1 returns 1.
                            resultURLStr = HttpUtil.submitPostData(decodeUrl.replaceFirst(host, ipString.get(i)), getJsonString(decodedata), "UTF-8", host, true, headers);
                            LogUtil.d(TAG, "submit: -----" + resultURLStr);
                            //judge whether or not send success
                            if (!"-1".equals(resultURLStr)) {
                                //http dns send success
                                return 1;
                            }
                        }
                    }
                }
            }

        } catch (MalformedURLException e) {
            LogUtil.e(TAG, "submit alformedURLException : " + e.getMessage());
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "submit InterruptedException : " + e.getMessage());
        } catch (JSONException e) {
            LogUtil.e(TAG, "submit JSONException : " + e.getMessage());
        }
        return 2;
    }


    /**
     * Reparses the body on every call, so each attempt carries the same added messengerVersion and
     * osVersion keys; a key of either name already in the data is overwritten.
     */
    private String getJsonString(String data) {
        JSONObject postLogObj = null;
        try {
            postLogObj = new JSONObject(data);
            postLogObj.putOpt("messengerVersion", ShareConstants.Version);
            postLogObj.putOpt("osVersion", Build.VERSION.SDK_INT);
            LogUtil.d(TAG, "getJsonString: logStr = " + postLogObj.toString());
        } catch (JSONException e) {
            LogUtil.e(TAG, "getJsonString: " + e.toString());
        }
        // Data that is not valid JSON is posted as it was stored.
        return null == postLogObj ? data : postLogObj.toString();
    }

}
