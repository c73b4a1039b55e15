package com.dev.downloader.callback;

import org.json.JSONObject;

/** The game's listener of a download job: progress events and finish events (per file and per job). */
public interface DownloadJobCallback {
    /**
     * Called repeatedly while a job runs.
     */
    void onProgress(JSONObject progress);

    /**
     * Per file and once for the whole job.
     */
    void onFinish(JSONObject result);
}
