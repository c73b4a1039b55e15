/*
 * Loads a project's config once, synchronously: a fetched document wins, else the built-in default
 * for the project and region, else an empty object; the result is copied into the shared
 * ConfigModel along with the region.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.constant.ConfigConst;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.utils.LogUtil;

import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a project's config document from configurl (with env as a query parameter when given)
 * and fills the config with it; without one, or when it fails, the built-in default is used
 * (useDefault). Runs on the caller's thread, so the config is filled when start() returns.
 */
public class ConfigTask {
    private static final String TAG = "ConfigTask";
    private final ConfigModel config;
    private final String projectid;
    private final short oversea;
    private final String configurl;
    private final String env;

    public ConfigTask(ConfigModel config, BaseModel base) {
        this(config, base.projectid, base.oversea, base.configurl, base.env);
    }

    public ConfigTask(ConfigModel config, String projectid, short oversea, String configurl, String env) {
        this.config = config;
        this.projectid = projectid;
        this.oversea = oversea;
        this.configurl = configurl;
        this.env = env;
    }

    public void start() {
        JSONObject json = null;
        if (!TextUtils.isEmpty(configurl)) {
            try {
                HttpUrl url = HttpUrl.get(configurl);
                if (!TextUtils.isEmpty(env)) {
                    // Appends env=<value> as a query parameter and keeps any parameters the URL
                    // already has.
                    url = url.newBuilder().addQueryParameter("env", env).build();
                }
                // A bad configurl, a network error or a body that isn't a JSON object goes to the
                // catch below and leaves json null.
                try (Response response = DownloadClient.getClient(null).newCall(new Request.Builder().url(url).build()).execute()) {
                    if (response.isSuccessful()) {
                        json = new JSONObject(response.body().string());
                        // The ETag is kept only from a successful fetch, and is null when the
                        // server sends none.
                        config.etag = response.header("ETag");
                    } else {
                        LogUtil.w(TAG, "config " + url + ": " + response.code());
                    }
                }
            } catch (Exception e) {
                LogUtil.w(TAG, "config " + configurl + ": " + e);
            }
        }
        try {
            // useDefault is set only when the default parses; if that fails too, the config is
            // filled from an empty object and useDefault is left unchanged.
            if (json == null) {
                json = new JSONObject(ConfigConst.getConfig(projectid, oversea));
                config.useDefault = true;
            }
        } catch (Exception e) {
            json = new JSONObject();
        }
        // The region is set whichever document was chosen.
        config.oversea = oversea;
        config.copy(json);
        config.append();
        LogUtil.i(TAG, (config.useDefault ? "default" : "fetched") + " config of " + projectid);
    }
}
