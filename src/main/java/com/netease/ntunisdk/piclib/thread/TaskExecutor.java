package com.netease.ntunisdk.piclib.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The picker's background work (loading, taking over, scaling media). */
public class TaskExecutor {
    /**
     * At most three tasks run at once; the others wait in the queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(3);

    public static synchronized void execute(Runnable task) {
        executor.execute(task);
    }

    /** Stops what runs and drops what waits. */
    public static synchronized void cancel() {
        // shutdownNow interrupts running tasks and drops queued ones. The new pool lets later
        // execute calls go on working.
        executor.shutdownNow();
        executor = Executors.newFixedThreadPool(3);
    }
}
