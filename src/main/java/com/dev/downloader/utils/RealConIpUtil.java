/*
 * Keeps the peer address each OkHttp call connected to, keyed weakly by the call so an entry goes
 * once its call is unreachable; get answers an empty string for a call never recorded.
 */
package com.dev.downloader.utils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;

/** The peer address each call connected to (recorded by DownloadClient). */
public class RealConIpUtil {
    private static final Map<Call, String> PEERS = Collections.synchronizedMap(new WeakHashMap<>());

    public static void put(Call call, String ip) {
        PEERS.put(call, ip);
    }

    public static String get(Call call) {
        String ip = PEERS.get(call);
        return ip == null ? "" : ip;
    }
}
