/*
 * Collects finished ItemTasks for a CallbackAdapter and reports them as one batched callback with
 * a subtask list. A flush happens when the queued count reaches callbackFinishCount or when
 * callbackFinishInterval milliseconds have passed since the last flush; a limit that is not
 * positive is ignored. The adapter also calls conclude on each job-level event.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class FinishedTaskMerger {

    private final CallbackAdapter adapter;
    private final List<ItemTask> list = new LinkedList<>();
    /**
     * Time of the last flush, or of the first append; 0 means not yet set.
     */
    private long pre = 0;

    public FinishedTaskMerger(CallbackAdapter adapter) {
        this.adapter = adapter;
    }

    public void append(ItemTask t) {
        if (0 == pre) {
            pre = System.currentTimeMillis();
        }
        synchronized (this) {
            list.add(t);
        }
        // The size is read outside the lock.
        int cnt = list.size();
        long cur = System.currentTimeMillis();
        // Example: with a count of 10 the tenth queued item triggers a flush; with an interval of
        // 3000 the first append at least 3 s after the last flush does.
        if((0<adapter.callbackFinishCount && cnt >= adapter.callbackFinishCount)
                || (0<adapter.callbackFinishInterval && cur-pre >= adapter.callbackFinishInterval)) {
            conclude();
        }
    }

    public void conclude() {
        // The timer restarts even when nothing is queued.
        pre = System.currentTimeMillis();
        synchronized (this) {
            if (list.size() > 0) {
                boolean isAllSuc = true;
                // Byte count for the whole group, not just the items in this batch.
                long bytes = adapter.getCallbackBytes();
                short code = ErrorState.Success.code;
                int failed = 0;
                JSONArray subTasks = new JSONArray();
                for(ItemTask t : list) {
                    if(ErrorState.Success != t.finishState) {
                        failed ++;
                        isAllSuc = false;
                        // The batch code is that of the last failed item in the list, or Success
                        // if none failed.
                        code = t.finishState.code;
                    }
                    subTasks.put(adapter.newTaskJson(t));
                }
                adapter.cbFinish(subTasks, code, bytes, isAllSuc,
                        subTasks.length(), failed
                );
                list.clear();
            }
        }
    }

}
