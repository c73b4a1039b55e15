/*
 * OkHttp interceptor that stamps every request with the library User-Agent. For requests tagged
 * with both an ItemTask and a DownFile, it also adds the Orbit ID, encoding and Range headers the
 * download needs. The plain range it sends is written back to task.range in bracketed form.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.constant.Version;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.DownloadTypeUtil;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originRequest = chain.request();
        Request.Builder requestBuilder = originRequest.newBuilder()
                .header("User-Agent", Version.UA);
        ItemTask task = originRequest.tag(ItemTask.class);
        DownFile downFile = originRequest.tag(DownFile.class);
        if (downFile != null && task != null) {
            if (task.groupRef.get() != null)
                requestBuilder.addHeader("X-Ntes-Orbit-ID", task.groupRef.get().orbitId.value());

            boolean continueDown = DownloadTypeUtil.shouldContinueFromBreakPoint(downFile);
            boolean firstLast = DownloadTypeUtil.shouldFirstLast(downFile);
            boolean isGet = originRequest.method().equalsIgnoreCase("GET");

            // HEAD requests, first-last downloads and patch files ask for the uncompressed body,
            // so received byte counts match the file bytes.
            if (originRequest.method().equalsIgnoreCase("HEAD") || firstLast || downFile.isPatchType())
                requestBuilder.addHeader("Accept-Encoding", "identity");

            // A multi-range parent sends its prepared range list unchanged and skips the
            // breakpoint logic below.
            if (MultiRangeState.Parent == task.multiRangeState && task.multiRange != null) {
                requestBuilder.addHeader("Range", "bytes=" + task.multiRange);
            } else if (isGet && (continueDown || firstLast)) {
                long start = 0;
                String last = "";

                // For example, 500 bytes already in the temp file with first 1000 and last 2000
                // gives "bytes=1500-1999". Resuming alone leaves last empty, giving an open-ended
                // "bytes=500-".
                if (continueDown)
                    start += downFile.tmpFileLength();
                if (firstLast) {
                    start += downFile.first;
                    last += downFile.last - 1;
                }

                task.range = "[" + start + "-" + last + "]";
                requestBuilder.addHeader("Range", "bytes=" + start + "-" + last);
            }
            if (downFile.isListType())
                requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}
