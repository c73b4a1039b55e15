package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.io.IoFactory;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.ErrorStateUtil;
import com.dev.downloader.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Small first/last items of one URL fetched as one ranged request (the parent's multiRange, from
 * the parent's first byte to the last child's last): the body is cut into the parent's and each
 * child's file by their ranges, each is verified, and each reports its own result.
 */
public class ClientMergeItemTask extends ItemTask {
    private static final String TAG = "ClientMergeItemTask";
    protected final ItemTask parent;
    private boolean failed;

    public ClientMergeItemTask(ItemTask parent) {
        this(parent, parent.downFile);
    }

    /**
     * Shares the parent's callback, report and multi-range fields, so results go wherever the
     * parent's would.
     */
    protected ClientMergeItemTask(ItemTask parent, DownFile downFile) {
        super(downFile, parent.groupRef.get());
        this.parent = parent;
        this.callback = parent.callback;
        this.groupReport = parent.groupReport;
        this.multiRangeState = parent.multiRangeState;
        this.multiRange = parent.multiRange;
        this.multiChildTasks = parent.multiChildTasks;
    }

    /** The items whose files the answer holds, in the order of their bytes, each reported by itself. */
    protected List<ItemTask> items() {
        // This task comes first, then the children in their stored order. deliver relies on that
        // ascending byte order.
        List<ItemTask> items = new ArrayList<>();
        items.add(this);
        if (multiChildTasks != null) {
            items.addAll(Arrays.asList(multiChildTasks));
        }
        return items;
    }

    /** Where the answer's bytes go: skip, then each item's file in turn. */
    protected void deliver(Response response, List<ItemTask> items) throws IOException {
        // The answer starts at this task's first byte. pos tracks the answer offset reached so
        // far.
        long pos = downFile.first;
        try (InputStream in = response.body().byteStream()) {
            for (ItemTask item : items) {
                // last is exclusive. Example: items 0–500 and 520–600 give pos 500 after the first
                // item, so 20 bytes are skipped.
                skip(in, item.downFile.first - pos);
                write(in, item, item.downFile.size());
                pos = item.downFile.last;
            }
        }
    }

    /**
     * skip() may return 0 before the stream ends. A single read() tells a real end from a stall.
     */
    static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("answer too short");
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /** Writes n bytes of the answer into the item's temp file, counting them as the item's. */
    static void write(InputStream in, ItemTask item, long n) throws IOException {
        File tmp = item.downFile.tmpFile();
        if (tmp.getParentFile() != null) {
            tmp.getParentFile().mkdirs();
        }
        // The file is rewritten from its start, so bytesRead restarts at 0 while bytesTransfer
        // keeps adding up.
        item.bytesTotal = Math.max(item.bytesTotal, n);
        item.bytesRead = 0;
        byte[] buf = new byte[16 * 1024];
        try (OutputStream out = new FileOutputStream(tmp)) {
            while (n > 0) {
                // Reads at most n bytes, so the next item's bytes stay in the stream.
                int r = in.read(buf, 0, (int) Math.min(buf.length, n));
                if (r < 0) {
                    throw new IOException("answer too short");
                }
                out.write(buf, 0, r);
                n -= r;
                item.bytesRead += r;
                item.bytesTransfer += r;
            }
        }
        // Progress is reported once, after the item's file is complete.
        Worker.getWorkerInstance().onProgress(item);
    }

    /** Verifies each item's file, then reports each. */
    protected void finish(List<ItemTask> items) {
        for (ItemTask item : items) {
            // Every item is verified before any item is reported.
            item.finishState = IoFactory.newDownFileIo(item).process();
        }
        verified();
        for (ItemTask item : items) {
            if (ErrorState.Success == item.finishState) {
                Worker.getWorkerInstance().onFinish(item);
            } else {
                Worker.getWorkerInstance().onError(item);
            }
        }
    }

    /** Called once every item is verified, before any reports. */
    protected void verified() {
    }

    protected void fail(List<ItemTask> items, ErrorState state) {
        // Set so that a later onError from the retry path goes to super instead of failing the
        // items a second time.
        failed = true;
        for (ItemTask item : items) {
            item.finishState = state;
            Worker.getWorkerInstance().onError(item);
        }
    }

    /** Once modeRestart has used up the retries, the merged items fail together. */
    @Override
    public void onError() {
        if (failed) {
            super.onError();
        } else {
            fail(items(), finishState);
        }
    }

    /** As a single item's request: the next mirror, then HTTP DNS, while the job retries; else the items fail. */
    private void retryOrFail(boolean reset) {
        if (DownloadTypeUtil.hasRetryMode(downFile)) {
            Worker.getWorkerInstance().modeRetry(this, reset);
        } else {
            fail(items(), finishState);
        }
    }

    @Override
    protected Callback newGetCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No item is reported while state is 12.
                if (state == 12) {
                    return;
                }
                LogUtil.e(TAG, "onFailure: " + downFile + ", " + e);
                ErrorStateUtil.setErrorCode(ClientMergeItemTask.this, e);
                // An unknown host asks the retry to reset.
                retryOrFail(ErrorState.InvalidDomain == finishState);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (retry.inRetryState()) {
                    onDownloadRetry();
                }
                httpCode = (short) response.code();
                List<ItemTask> items = items();
                try {
                    if (!response.isSuccessful()) {
                        finishState = ErrorState.LinkError;
                        retryOrFail(false);
                        return;
                    }
                    deliver(response, items);
                    // After delivery, results are reported only if state has not become 12.
                    if (state != 12) {
                        finish(items);
                    }
                } catch (IOException e) {
                    LogUtil.e(TAG, "answer of " + downFile + ": " + e);
                    if (state != 12) {
                        fail(items, ErrorState.LinkError);
                    }
                } finally {
                    // Closed on every path, including the early return for a failed HTTP code.
                    response.close();
                }
            }
        };
    }
}
