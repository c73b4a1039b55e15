package com.dev.downloader.utils;

import com.dev.downloader.constant.ThreadMode;

/** The number of download threads for a mode, from the device's cores. */
public class CpuCoreUtil {
    public static int getThreadNum(ThreadMode mode) {
        // Example: with 4 cores, Good gives 4, Performance 8 and the default 2. With 8 cores they
        // give 8, 16 and 4. Low is always 1.
        int cores = Runtime.getRuntime().availableProcessors();
        switch (mode) {
            case Low:
                return 1;
            case Good:
                return Math.min(8, Math.max(3, cores));
            case Performance:
                return Math.min(16, Math.max(4, cores * 2));
            default:
                return Math.min(4, Math.max(2, cores / 2));
        }
    }
}
