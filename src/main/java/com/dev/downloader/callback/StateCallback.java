/*
 * Events a job reports as it runs: start, local check, request start, progress, item finish or
 * error, network loss, retries and low space.
 */
package com.dev.downloader.callback;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

/** What happens to a job and its items. */
public interface StateCallback {
    void onProgress();

    void onFinish(ItemTask task);

    void onError(ItemTask task, ErrorState errorState);

    void onJobStart();

    void onLocalCheck();

    void onRequestStart();

    void onNetworkLost();

    void onDownloadRetry(short retry);

    void onSpaceNotEnough();
}
