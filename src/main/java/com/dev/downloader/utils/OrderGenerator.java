package com.dev.downloader.utils;

import java.util.concurrent.atomic.AtomicInteger;

/** The order in which jobs were given. */
public class OrderGenerator {
    private static final AtomicInteger ORDER = new AtomicInteger();

    public static int incrementAndGet() {
        // Shared by all callers. The first call gives 1, and each call gives a distinct, higher
        // number until the int overflows.
        return ORDER.incrementAndGet();
    }
}
