/*
 * Handles the two I/O steps of one ItemTask. newResponseIo streams a response body into the item's
 * temp file, or into memory in rammode. newDownFileIo then checks the result's size and hash and
 * moves the temp file to its final path. They share their results through the task's fields
 * (bytes, bytesRead, bytesTransfer, finishState) and the DownFile's cached length and hash. A
 * failure is given as an ErrorState, or as false plus task.finishState.
 */
package com.dev.downloader.io;

import android.text.TextUtils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.SpeedRegulator;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.Call;
import okhttp3.Response;

/** Writing a response into an item's temp file (or memory), and verifying and placing the result. */
public class IoFactory {
    private static final String TAG = "IoFactory";
    /**
     * Progress is posted at most once per 100 ms while streaming, plus once at the end.
     */
    private static final long PROGRESS_EVERY_MS = 100;

    public interface DownFileIo {
        ErrorState process();
    }

    public interface ResponseIo {
        boolean onResponse(Call call, Response response);
    }

    /**
     * Checks the downloaded data against the size and, with a hash given, against base.chf; then
     * moves the temp file to filepath (in rammode the bytes stay in task.bytes).
     */
    public static DownFileIo newDownFileIo(final ItemTask task) {
        return () -> {
            DownFile f = task.downFile;
            try {
                byte[] data;
                File tmp = f.tmpFile();
                if (f.base.rammode) {
                    // In rammode, missing bytes count as length 0, so an expected size above 0
                    // gives SizeError.
                    data = task.bytes == null ? new byte[0] : task.bytes;
                } else {
                    if (!tmp.isFile()) {
                        return ErrorState.WriteFileError;
                    }
                    f.cachedTmpLength = tmp.length();
                    // The whole file is read into memory only when a hash is expected; otherwise
                    // only its length is checked.
                    data = TextUtils.isEmpty(f.hash) ? null : Files.readAllBytes(tmp.toPath());
                }
                long length = f.base.rammode ? data.length : tmp.length();
                // The size is checked only when it is known. For example, with size 1000, a
                // 1200-byte temp file is deleted and gives SizeError. An 800-byte one also gives
                // SizeError but is kept, and a later 206 reply can append to it.
                if (f.size() > 0 && length != f.size()) {
                    LogUtil.w(TAG, "size " + length + " != " + f.size() + ": " + f);
                    if (length > f.size()) {
                        f.tryDeleteTmp();
                    }
                    return ErrorState.SizeError;
                }
                // Both the expected hash and the job's algorithm must be present, and the
                // comparison ignores case. On a mismatch the temp file is deleted, so the next try
                // starts from zero.
                if (!TextUtils.isEmpty(f.hash) && !TextUtils.isEmpty(f.base.chf)) {
                    f.cachedLocalDlHash = f.hashOf(data);
                    if (!f.hash.equalsIgnoreCase(f.cachedLocalDlHash)) {
                        LogUtil.w(TAG, f.base.chf + " " + f.cachedLocalDlHash + " != " + f.hash + ": " + f);
                        f.tryDeleteTmp();
                        return ErrorState.HashError;
                    }
                }
                if (!f.base.rammode) {
                    File dest = new File(f.filepath);
                    if (dest.getParentFile() != null) {
                        dest.getParentFile().mkdirs();
                    }
                    // Replaces any existing file at filepath.
                    Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                task.bytesRead = length;
                return ErrorState.Success;
            } catch (IOException e) {
                LogUtil.e(TAG, "process " + f + ": " + e);
                return ErrorState.WriteFileError;
            }
        };
    }

    /**
     * Streams the body into the temp file (appended when a Range resumed it) or into memory,
     * counting bytes and posting progress; false when it stopped (cancel, broken stream: WriteRetry,
     * disk failure: WriteFileError, too large for memory).
     */
    public static ResponseIo newResponseIo(final ItemTask task) {
        return (call, response) -> {
            DownFile f = task.downFile;
            // Appending happens only on a 206 reply that DownloadTypeUtil allows; otherwise the
            // FileOutputStream below truncates the temp file.
            boolean resume = response.code() == HttpURLConnection.HTTP_PARTIAL && DownloadTypeUtil.shouldContinueFromBreakPoint(f);
            // For example, with a 4000-byte temp file and a 206 reply, bytesRead starts at 4000
            // and new bytes are appended.
            long already = resume ? f.tmpFileLength() : 0;
            SpeedRegulator regulator = new SpeedRegulator(task);
            OutputStream out;
            try {
                if (f.base.rammode) {
                    // Rejects the file before reading any of the body when its total exceeds
                    // ramlimit.
                    if (task.bytesTotal > f.base.ramlimit) {
                        task.finishState = ErrorState.SingleFileTooLargeForInternalMemory;
                        return false;
                    }
                    out = new ByteArrayOutputStream((int) Math.max(0, task.bytesTotal));
                } else {
                    File tmp = f.tmpFile();
                    if (tmp.getParentFile() != null) {
                        tmp.getParentFile().mkdirs();
                    }
                    out = new FileOutputStream(tmp, resume);
                }
            } catch (IOException e) {
                task.finishState = ErrorState.WriteFileError;
                return false;
            }
            // bytesRead includes the resumed bytes, while bytesTransfer counts only what this
            // transfer reads.
            task.bytesRead = already;
            long lastProgress = 0;
            byte[] buf = new byte[16 * 1024];
            // Both streams are closed on every return path, including the early false returns.
            try (InputStream in = response.body().byteStream(); OutputStream sink = out) {
                while (true) {
                    // Checked before each read. Returning here leaves finishState unchanged, and
                    // the read-failure branch below reports this same state as Cancel.
                    if (task.state == 12) {
                        return false;
                    }
                    int n;
                    try {
                        n = in.read(buf);
                    } catch (IOException e) {
                        LogUtil.w(TAG, "stream broken " + f + ": " + e);
                        // A failed read becomes WriteRetry (or Cancel); a failed write below
                        // becomes WriteFileError.
                        task.finishState = task.state == 12 ? ErrorState.Cancel : ErrorState.WriteRetry;
                        return false;
                    }
                    if (n < 0) {
                        break;
                    }
                    try {
                        sink.write(buf, 0, n);
                    } catch (IOException e) {
                        task.finishState = ErrorState.WriteFileError;
                        return false;
                    }
                    task.bytesRead += n;
                    task.bytesTransfer += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_EVERY_MS) {
                        lastProgress = now;
                        Worker.getWorkerInstance().onProgress(task);
                    }
                    // The regulator is given the running total after every chunk.
                    regulator.regulate(task.bytesTransfer);
                }
                sink.flush();
                if (out instanceof ByteArrayOutputStream) {
                    // Memory mode keeps the bytes only after the whole body was read.
                    task.bytes = ((ByteArrayOutputStream) out).toByteArray();
                }
            } catch (IOException e) {
                // Covers failures while opening the body, flushing or closing.
                task.finishState = ErrorState.WriteFileError;
                return false;
            }
            // Posted regardless of the 100 ms limit, so the final count is always reported.
            Worker.getWorkerInstance().onProgress(task);
            return true;
        };
    }
}
