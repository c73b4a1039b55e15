package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.DownFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import okhttp3.Response;

/**
 * Several small files of one host fetched as one request of the edge server
 * (host/edgecombo?path1&path2...), which answers with the files one after another: the body is
 * cut by each item's size into its file, each is verified and reports its own result. The combo
 * request counts no bytes of its own; the first item's share is shown on it.
 */
public class EdgeComboItemTask extends ClientMergeItemTask {
    private final ItemTask[] items;

    public EdgeComboItemTask(ItemTask parent, DownFile comboFile, ItemTask[] items) {
        super(parent, comboFile);
        this.items = items;
        // The parent's multi-range settings are not carried over to the combo request.
        this.multiRangeState = MultiRangeState.None;
        this.multiRange = null;
    }

    @Override
    protected List<ItemTask> items() {
        return Arrays.asList(items);
    }

    @Override
    protected void deliver(Response response, List<ItemTask> items) throws IOException {
        try (InputStream in = response.body().byteStream()) {
            for (ItemTask item : items) {
                // No skipping: the files follow one another, and each item takes exactly its own
                // size.
                write(in, item, item.downFile.size());
            }
        }
    }

    /** The job counts the first item's file through this task, which stands in its place. */
    @Override
    protected void verified() {
        // Copies the parent's counters after all items are verified. state is set to 0 only when
        // the parent's file succeeded.
        bytesRead = parent.bytesRead;
        bytesTotal = parent.bytesTotal;
        bytesTransfer = parent.bytesTransfer;
        if (parent.finishState == ErrorState.Success) {
            state = 0;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // The parent is cancelled as well, because this task stands in its place.
        parent.cancel();
    }
}
