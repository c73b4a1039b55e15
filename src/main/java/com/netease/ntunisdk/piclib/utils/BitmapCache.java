package com.netease.ntunisdk.piclib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/** Thumbnails of the album, by path, within an eighth of the app's memory. */
public class BitmapCache extends LruCache<String, Bitmap> {
    private static BitmapCache cache;

    private BitmapCache() {
        // The budget is in bytes, for example 32 MB of a 256 MB heap.
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    public static synchronized BitmapCache getBitmapCache(Context context) {
        if (cache == null) {
            cache = new BitmapCache();
        }
        return cache;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Entries are weighed by their bytes, so the limit is in bytes, not in entries.
        return value.getByteCount();
    }

    /** The image at path, sampled down to about maxSide pixels on its longer side; null when unreadable. */
    public static Bitmap decode(String path, int maxSide) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inJustDecodeBounds = false;
        // Integer ratio of the longer side to maxSide, for example 4000 / 1000 = 4. The decoder
        // rounds it down to a power of two. For an unreadable file outWidth is -1, the sample is 1
        // and the decode returns null.
        o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / Math.max(1, maxSide));
        return BitmapFactory.decodeFile(path, o);
    }

    public void release() {
        evictAll();
    }
}
