/*
 * Makes one blocking HTTP GET and packs the outcome into a Response. Any exception becomes a
 * Response with status -1, no headers and an empty body.
 */
package com.netease.ntunisdk.external.protocol.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A GET with the given headers. */
public class UrlConnectImpl {
    public static Response fetch(String url, HashMap<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are in milliseconds, so a stalled server ends in the catch block after
            // ten seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            for (Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and above carry their body in the error stream, which can be null.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : FileUtil.read(in, "UTF-8");
            // Only a 200 keeps its body; any other status, other 2xx codes included, gives empty
            // content even though the body was read.
            return new Response(status, conn.getHeaderFields(), status == HttpURLConnection.HTTP_OK ? body : "");
        } catch (Exception e) {
            L.e("UrlConnectImpl", "fetch " + url + ": " + e);
            return new Response(-1, Collections.emptyMap(), "");
        } finally {
            if (conn != null) {
                // Runs on the success path and the failure path alike.
                conn.disconnect();
            }
        }
    }
}
