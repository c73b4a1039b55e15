package com.dev.downloader.constant;

/** How many download threads a job may use, from fewest to most. */
public enum ThreadMode {
    /**
     * Declared from fewest threads to most; keep any new value in that order.
     */
    Low, Balance, Good, Performance
}
