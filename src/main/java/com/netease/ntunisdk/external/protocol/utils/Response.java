package com.netease.ntunisdk.external.protocol.utils;

import java.util.List;
import java.util.Map;

/** An HTTP answer: status (-1 when there was none), headers and body. */
public class Response {
    private final int status;
    private final Map<String, List<String>> headers;
    private final String content;

    Response(int status, Map<String, List<String>> headers, String content) {
        this.status = status;
        // UrlConnectImpl passes an empty map on failure, so header lookups find nothing instead of
        // throwing.
        this.headers = headers;
        this.content = content;
    }

    public String getContentStr() {
        return content;
    }

    public int getStatus() {
        return status;
    }

    /** The first value of the header, matched ignoring case; null when absent. */
    public String getHeaderProperty(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            // HttpURLConnection puts the status line under a null key. equalsIgnoreCase(null) is
            // false, so that entry is skipped.
            if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }
}
