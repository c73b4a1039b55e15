/*
 * Measures elapsed wall-clock time for an object key. mark stores the current millis in a
 * concurrent map, and get or print reads and removes the entry, so each mark serves one read. Keys
 * are matched by equals/hashCode.
 */
package com.dev.downloader.utils;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class TimeRecordUtil {

    private static final String TAG = "TimeRecord";
    private static ConcurrentHashMap<Object, Long> timeMap = new ConcurrentHashMap<>();

    public static void mark(Object obj) {
        timeMap.put(obj, System.currentTimeMillis());
    }

    public static String get(Object obj) {
        long ct = getConsumedMilSec(obj);

        if (ct < 0)
            return "None";

        // Below 10000 ms the result is in ms. Above that it is whole seconds, e.g. 12345 gives
        // "12s". A missing mark (-1) gives "None".
        if (ct > 10000)
            return (ct / 1000) + "s";
        else
            return ct + "ms";
    }

    /**
     * With clean true the entry is removed, so a second call returns -1 unless mark was called
     * again.
     */
    public static long getConsumedMilSec(Object obj, boolean clean) {
        Long ct = clean ? timeMap.remove(obj) : timeMap.get(obj);

        if (null == ct)
            return -1;

        return System.currentTimeMillis() - ct;
    }

    public static long getConsumedMilSec(Object obj) {
        return getConsumedMilSec(obj, true);
    }

    public static void print(Object obj) {
        print(obj, null);
    }

    public static void print(Object obj, String desc) {
        if (TextUtils.isEmpty(desc))
            LogUtil.i(TAG, obj + " consume: " + get(obj));
        else
            LogUtil.i(TAG, obj + " " + desc + ": " + get(obj));
    }

}
