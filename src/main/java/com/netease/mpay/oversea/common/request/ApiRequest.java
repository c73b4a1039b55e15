/*
 * Sends a form-encoded POST to the account server's serverUrl plus a path on a new thread, reads
 * the whole reply as JSON, and hands it with the parser to the callback's deliver, which moves to
 * the UI thread. Any failure on the way, from building the URL to parsing the JSON, becomes a null
 * answer, which deliver reports as code -1.
 */
package com.netease.mpay.oversea.common.request;

import com.netease.mpay.oversea.core.Core;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** A form POST to the account server, off the UI thread, answered through its RequestCallback. */
public class ApiRequest<T> {
    private final String path;
    private final Map<String, String> form;
    private final RequestCallback<T> callback;
    private final RequestCallback.Parser<T> parser;

    public ApiRequest(String path, Map<String, String> form, RequestCallback<T> callback, RequestCallback.Parser<T> parser) {
        this.path = path;
        this.form = form;
        this.callback = callback;
        this.parser = parser;
    }

    public void start() {
        new Thread(() -> callback.deliver(post(), parser), "mpay-request").start();
    }

    private JSONObject post() {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                // Values are URL-encoded as UTF-8 and a null value is sent empty; keys go in
                // unencoded, in the map's order, so {uid=a b, token=null} gives uid=a+b&token=.
                body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(Core.config().serverUrl + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Codes of 400 and above read the error stream, so the server's JSON error body still
            // reaches the callback; a null stream is read as an empty body.
            try (InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                // An empty or non-JSON body throws here and ends as a null answer.
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } catch (Exception e) {
            return null;
        }
    }
}
