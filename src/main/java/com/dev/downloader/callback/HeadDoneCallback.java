package com.dev.downloader.callback;

/** An item's HEAD request is done (or was not needed). */
public interface HeadDoneCallback {
    /**
     * Called whether or not a HEAD was sent.
     */
    void onDone();
}
