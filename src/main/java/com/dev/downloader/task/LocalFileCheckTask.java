/*
 * Before any download, marks each item whose file is already finished as done and reports whether
 * every item in the group was satisfied locally.
 */
package com.dev.downloader.task;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalFileCheckTask
{
    /**
     * Shared single-thread executor; check does not submit to it itself.
     */
    public final static ExecutorService LocalFileCheckExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean cancel = false;

    /**
     * Returns false at once for renew, list and RAM-mode groups. localCheckCnt is incremented on
     * the group's report, so the result is true only when that count equals the item count; a
     * cancel stops the loop early.
     */
    public boolean check(GroupTask groupTask)
    {
        BaseModel base = groupTask.base;
        if(base.isrenew ||
                base.isListType() ||
                base.rammode){
            return false;
        }

        boolean result = false;
        for(ItemTask itemTask: groupTask.itemTasks){
            if(cancel){
                break;
            }

            DownFile downFile = itemTask.downFile;
            if(!downFile.dlFinished()){
                continue;
            }

            groupTask.reportInfo.localCheckCnt++;

            if(0>= itemTask.bytesTotal){
                itemTask.bytesTotal = downFile.fmFileLength();
            }

            itemTask.taskAlreadyDone();
        }
        result = groupTask.itemTasks.length == groupTask.reportInfo.localCheckCnt;
        return result;
    }

    public void cancel(){
        cancel = true;
    }

}
