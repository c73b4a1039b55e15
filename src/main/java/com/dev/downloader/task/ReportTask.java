/*
 * Sends a JSON start or end report for a download group. Config can disable reporting or supply
 * the URL, and start reports are limited to essential types. The report goes through Messenger
 * when it is ready, otherwise as an asynchronous OkHttp POST whose result is only logged.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.plugin.Messenger;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Utilities;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import java.io.IOException;

public class ReportTask {
    private static final String TAG = ReportTask.class.getSimpleName();

    private static final String REPORT_URL = "https://report.example/live";

    public ReportInfo info;

    public ReportTask(ReportInfo info) {
        this.info = info;
    }

    /**
     * Without a groupTask, both flags stay true and config is not consulted; end reports are sent
     * for every type.
     */
    public void start(boolean isEnd) {
        boolean essentialType = true;
        boolean reportEnable = true;
        if(info.groupTask != null){
            essentialType = !(info.groupTask.base.isOtherType() ||
                              info.groupTask.base.isListType());

            ConfigModel config = ConfigModel.getInstance(info.project);
            if(config != null && config.report != null){
                reportEnable = config.report.enable;
                // A config URL overwrites info.url; when it is empty, getUrl falls back to the
                // default.
                info.url = config.report.url;
            }
        }

        if(!reportEnable){
            LogUtil.i(TAG, "reportEnable from config is false, report will not send");
            return;
        }
        if(!isEnd && !essentialType){
            LogUtil.i(TAG, "only patch type job will report when start");
            return;
        }

        final String jsonToSend = isEnd ? info.getEndJson() : info.getStartJson();
        String urlToSend = getUrl();
        // An empty URL or JSON cancels the report with only a log line.
        if(TextUtils.isEmpty(urlToSend) || TextUtils.isEmpty(jsonToSend)){
            LogUtil.e(TAG, "invalid report info");
            return;
        }

        LogUtil.i(TAG, "report url - " + urlToSend);
        LogUtil.i(TAG, "report info - " + jsonToSend);

        Messenger messenger  = Messenger.getInstance();
        // Messenger is used whenever ready; the HTTP POST is the fallback.
        if(messenger.ready()){
            messenger.action(urlToSend, jsonToSend);
            LogUtil.i(TAG, "Log upload=messenger");
        }else{
            Request request = new Request.Builder()
                    .url(urlToSend)
                    .post(new RequestBody() {
                        @Override
                        public MediaType contentType() {
                            return MediaType.parse("application/json");
                        }

                        @Override
                        public void writeTo(BufferedSink bufferedSink) throws IOException {
                            bufferedSink.writeUtf8(jsonToSend);
                        }
                    })
                    .build();
            // Fire-and-forget: no base is passed to getClient, and the outcome is only logged
            // before the response is closed.
            DownloadClient.getClient(null).newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.e(TAG, "send report fail, " + e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        LogUtil.i(TAG, "send report suc");
                    } else {
                        LogUtil.e(TAG, "send report fail, " + response);
                    }

                    response.close();
                }
            });
        }
    }

    /**
     * Passes the group's oversea flag and the built-in URL to Utilities.getUrl; without a group,
     * the built-in URL is used as is.
     */
    private String getDefaultUrl(){
        if(info == null || info.groupTask == null){
           return REPORT_URL;
        }

        return Utilities.getUrl(info.groupTask.base.oversea,REPORT_URL);
    }

    /**
     * A non-empty info.url always takes precedence over the default.
     */
    private String getUrl() {
        return TextUtils.isEmpty(info.url) ? getDefaultUrl(): info.url;
    }

}
