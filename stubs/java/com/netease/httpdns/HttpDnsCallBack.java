package com.netease.httpdns;

import org.json.JSONObject;

/** Stand-in for the HTTP-DNS client's result callback (outside code). */
public interface HttpDnsCallBack {
    void onResult(int event, JSONObject result);
}
