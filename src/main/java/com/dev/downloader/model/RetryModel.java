/*
 * Per-item retry counters guarded by the object's lock, so callback threads can mark and read
 * them; nothing here ever lowers a count or clears the failed flag.
 */
package com.dev.downloader.model;

/** An item's retries: mirror retries first, then retries through HTTP-DNS addresses (resolve mode). */
public class RetryModel {
    private int retries;
    private int resolveRetries;
    private boolean resolveMode;
    private boolean failed;

    /**
     * True from the first markRetryState call on.
     */
    public synchronized boolean inRetryState() {
        return retries > 0;
    }

    public synchronized int retryState() {
        return retries;
    }

    public synchronized int resolveModeRetry() {
        return resolveRetries;
    }

    public synchronized boolean isResolveMode() {
        return resolveMode;
    }

    /**
     * Each call switches on resolve mode and also counts one more resolve retry.
     */
    public synchronized void markResolveMode() {
        resolveMode = true;
        resolveRetries++;
    }

    public synchronized void markRetryState() {
        retries++;
    }

    public synchronized void markRetryFailState() {
        failed = true;
    }

    public synchronized boolean retryFailed() {
        return failed;
    }
}
