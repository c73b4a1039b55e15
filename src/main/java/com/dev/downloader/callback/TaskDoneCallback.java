package com.dev.downloader.callback;

/** A job has ended. */
public interface TaskDoneCallback {
    /**
     * The manager uses this to start the next waiting job.
     */
    void onDone();
}
