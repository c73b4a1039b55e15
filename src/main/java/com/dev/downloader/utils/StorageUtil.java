package com.dev.downloader.utils;

import android.text.TextUtils;

import com.dev.downloader.model.BaseModel;

import java.io.File;

/** Free space where the job's files go. */
public class StorageUtil {
    /** The free bytes of the job's root folder (or its nearest existing parent), less available_space_left. */
    public static long getAvailableInternalMemorySize(BaseModel base) {
        File dir = new File(TextUtils.isEmpty(base.rootpath) ? "/" : base.rootpath).getAbsoluteFile();
        // Walks up to the nearest folder that exists, since a root that is not created yet has no
        // usable space of its own.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        long free = dir == null ? 0 : dir.getUsableSpace();
        // Can be negative: 500 bytes free with a reserve of 800 gives -300.
        return base.availableSpaceLeft > 0 ? free - base.availableSpaceLeft : free;
    }
}
