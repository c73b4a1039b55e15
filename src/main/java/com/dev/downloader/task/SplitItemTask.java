/*
 * Splits one parent download into several SplitItemTask pieces that all share a single
 * StateCallback, which writes the pieces' combined byte counts back into the parent. Progress from
 * any piece is summed and forwarded to the parent's callback. When the last piece finishes, the
 * pieces are merged with MergeSplitsIo, and the result goes through the download-file IO step. The
 * parent is then handed to the Worker as finished, mode-retried or errored. The first piece error
 * cancels the other pieces, tries to delete every piece's temp file and reports the parent's error
 * once.
 */
package com.dev.downloader.task;

import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.io.IoFactory;
import com.dev.downloader.io.MergeSplitsIo;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplitItemTask extends ItemTask {
    private static final String TAG = SplitItemTask.class.getSimpleName();

    /**
     * The piece count and threshold go straight to DownFile.split, and the loop below indexes its
     * result up to nSplit, so it must return at least nSplit files. The callback reads the
     * parent's tasks array, so the caller must store these pieces there before any piece reports.
     */
    public static SplitItemTask[] split(ItemTask task, int nSplit, long threshold) {
        SplitItemTask[] tasks = new SplitItemTask[nSplit];
        DownFile[] downFiles = task.downFile.split(nSplit, threshold);
        LogUtil.i(TAG, task.downFile + " splited to " + Arrays.toString(downFiles));

        StateCallback callback = new StateCallback() {
            // Shared by every piece, so it spans all of them: only the first onError from any
            // piece takes the cancel-and-report path.
            private final AtomicBoolean didOnErrorOnce = new AtomicBoolean(false);
            // Scratch sums that calculate recomputes from zero on every call; they carry no state
            // between calls.
            private long localSize, localTransfer;

            // Sums bytesRead and bytesTransfer over all pieces; for example, pieces that have read
            // 100 and 250 bytes give a localSize of 350.
            private void calculate() {
                localSize = localTransfer = 0;
                for (SplitItemTask task : task.tasks) {
                    localSize += task.bytesRead;
                    localTransfer += task.bytesTransfer;
                }
            }

            @Override
            public void onLocalCheck() {
            }

            @Override
            public void onRequestStart() {
            }

            @Override
            public void onProgress() {
                if (null != task.callback) {
                    calculate();
                    task.bytesRead = localSize;
                    task.bytesTransfer = localTransfer;
                    // The parent total is filled from the piece totals only while it is still
                    // unknown (zero or negative), so a known total is never overwritten.
                    if (0 >= task.bytesTotal) {
                        long bt = 0;
                        for (SplitItemTask t : task.tasks) {
                            bt += t.bytesTotal;
                        }
                        task.bytesTotal = bt;
                    }
                    task.callback.onProgress();
                }
            }

            @Override
            public void onFinish(ItemTask task0) {
                task.httpCode = task0.httpCode;
                calculate();
                task.bytesRead = localSize;
                task.bytesTransfer = localTransfer;
                // Each finishing piece bumps the shared counter, and only the call that makes it
                // equal the piece count merges; with 4 pieces, the fourth finish triggers the
                // merge, and earlier ones just update the counts.
                if (task.tasksCnt.incrementAndGet() == task.tasks.length) {
                    task.finishState = new MergeSplitsIo(task).process();
                    // The second IO step runs only on a merged file; a failed merge keeps its own
                    // error state.
                    if (ErrorState.Success == task.finishState) {
                        task.finishState = IoFactory.newDownFileIo(task).process();
                    }
                    if (task.finishState == ErrorState.Success) {
                        Worker.getWorkerInstance().onFinish(task);
                    } else {
                        if (DownloadTypeUtil.hasRetryMode(task.downFile)) {
                            // The piece array is cleared before the mode retry is queued.
                            task.tasks = null;
                            Worker.getWorkerInstance().modeRetry(task, false);
                        } else {
                            Worker.getWorkerInstance().onError(task);
                        }
                    }
                }
            }

            @Override
            public void onJobStart() {
            }

            @Override
            public void onError(ItemTask task0, ErrorState errorState) {
                calculate();
                task.bytesRead = localSize;
                task.bytesTransfer = localTransfer;
                // getAndSet is atomic, so when several pieces fail at once, only one caller
                // cancels the others and reports.
                if (!didOnErrorOnce.getAndSet(true)) {
                    for (SplitItemTask t : task.tasks) {
                        if (t != task0) {
                            t.cancel();
                        }
                        // Temp files are tried for every piece, including the one that failed,
                        // which itself is not cancelled.
                        t.downFile.tryDeleteTmp();
                    }
                    task.httpCode = task0.httpCode;
                    // The parent's state and finish state are set before task.onError() runs.
                    task.state = 100;
                    task.finishState = errorState;
                    task.onError();
                } else {
                    LogUtil.i(TAG, "only one split item error should callback");
                }
            }

            @Override
            public void onNetworkLost() {
                // Forwarding is skipped while the parent is in state 12, and also when it has no
                // callback.
                if (null != task.callback && 12 != task.state) {
                    task.callback.onNetworkLost();
                }
            }

            @Override
            public void onDownloadRetry(short retryCnt) {
                if (null != task.callback && 12 != task.state) {
                    task.callback.onDownloadRetry(retryCnt);
                }
            }

            @Override
            public void onSpaceNotEnough() {
                if (null != task.callback && 12 != task.state) {
                    task.callback.onSpaceNotEnough();
                }
            }
        };

        for (int i = 0; i < nSplit; i++) {
            // Each piece joins the parent's group through groupRef and shares the parent's report
            // object.
            tasks[i] = new SplitItemTask(downFiles[i], task.groupRef.get());
            tasks[i].setCallback(callback);
            tasks[i].groupReport = task.groupReport;
        }
        return tasks;
    }

    public SplitItemTask(DownFile downFile, GroupTask groupTask) {
        super(downFile, groupTask);
    }
}
