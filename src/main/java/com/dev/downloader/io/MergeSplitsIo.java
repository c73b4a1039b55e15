/*
 * Copies each part file of parent.tasks, in list order, into the parent's temp file, replacing
 * whatever was there. A failed copy deletes the partial temp file, keeps the parts and returns
 * WriteFileError. Only after every part has been copied are the part files deleted.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.SplitItemTask;
import com.dev.downloader.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** Joins the split parts of an item, in order, into its temp file and removes the parts. */
public class MergeSplitsIo {
    private final ItemTask parent;

    public MergeSplitsIo(ItemTask parent) {
        this.parent = parent;
    }

    public ErrorState process() {
        File tmp = parent.downFile.tmpFile();
        try (OutputStream out = new FileOutputStream(tmp)) {
            for (SplitItemTask part : parent.tasks) {
                Files.copy(new File(part.downFile.filepath).toPath(), out);
            }
        } catch (IOException e) {
            LogUtil.e("MergeSplitsIo", "merge " + parent.downFile + ": " + e);
            tmp.delete();
            return ErrorState.WriteFileError;
        }
        // The parts are deleted only after the whole merge succeeded; delete results are not
        // checked.
        for (SplitItemTask part : parent.tasks) {
            new File(part.downFile.filepath).delete();
        }
        return ErrorState.Success;
    }
}
