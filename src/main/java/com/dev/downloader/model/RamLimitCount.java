package com.dev.downloader.model;

import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

/**
 * Memory of a rammode job against its ramlimit: the sizes known when the job is checked, then the
 * size of each file as it starts.
 */
public class RamLimitCount {
    private final long limit;
    private long planned;
    private long started;

    public RamLimitCount(GroupTask task) {
        limit = task.base.ramlimit;
        for (ItemTask item : task.itemTasks) {
            // Sizes are read when the job is checked, so files of unknown size (0) add nothing
            // here.
            planned += Math.max(0, item.downFile.size());
        }
    }

    public synchronized RamLimitCount update(long size) {
        started += Math.max(0, size);
        return this;
    }

    public synchronized boolean check() {
        // Both totals must fit. For example, a limit of 100 with 80 planned passes until the
        // started sizes reach 101.
        return planned <= limit && started <= limit;
    }
}
