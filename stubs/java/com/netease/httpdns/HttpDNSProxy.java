package com.netease.httpdns;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;

/**
 * Stand-in for the HTTP-DNS client (outside code): resolves {@code params.domain} with the system
 * resolver on a background thread and answers exactly once: event 0 with
 * {"domain":d,"dnsips":{"addrs":[...]}}, or event 1 with {"domain":d} when it fails.
 */
public class HttpDNSProxy {
    private static final HttpDNSProxy INSTANCE = new HttpDNSProxy();

    public static HttpDNSProxy getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public void httpdns(JSONObject params, HttpDnsCallBack callBack) {
        String domain = params.optString("domain");
        new Thread(() -> {
            JSONObject result = new JSONObject();
            int event = 1;
            try {
                result.put("domain", domain);
                JSONArray addrs = new JSONArray();
                for (InetAddress address : InetAddress.getAllByName(domain)) {
                    addrs.put(address.getHostAddress());
                }
                result.put("dnsips", new JSONObject().put("addrs", addrs));
                event = 0;
            } catch (Exception e) {
                result.remove("dnsips");
            }
            callBack.onResult(event, result);
        }, "httpdns").start();
    }
}
