package com.dev.downloader.utils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;

/** What a job's type allows. */
public class DownloadTypeUtil {
    public static boolean isValidBaseType(String type) {
        for (DownloadType t : DownloadType.values()) {
            // Case-insensitive. A null type matches nothing and gives false.
            if (t.value.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** Patch and list jobs of a project use its config (mirrors, resolve, reports). */
    public static boolean shouldDoConfig(BaseModel base) {
        return !base.isOtherType() && (base.isPatchType() || base.isListType());
    }

    /** A HEAD learns the size of a whole file; a first/last item knows its size. */
    public static boolean shouldDoHead(DownFile downFile) {
        return !downFile.isFirstLastType();
    }

    /** Mirrors and HTTP DNS are tried again for patch and list jobs that have a config. */
    public static boolean hasRetryMode(DownFile downFile) {
        return (downFile.isPatchType() || downFile.isListType()) && downFile.base.config != null;
    }

    public static boolean shouldUseHostConfig(DownFile downFile) {
        // hasRetryMode is checked first, so config is non-null when mirror is read.
        return hasRetryMode(downFile) && downFile.base.config.mirror != null;
    }

    public static boolean shouldFirstLast(DownFile downFile) {
        return downFile.isFirstLastType();
    }

    /** A temp file left by an earlier try is resumed, unless the job renews or keeps files in memory. */
    public static boolean shouldContinueFromBreakPoint(DownFile downFile) {
        // rammode and renew are checked first, so no temp file length is read for them.
        return !downFile.base.rammode && !downFile.isRenew() && downFile.tmpFileLength() > 0;
    }
}
