package com.dev.downloader.utils;

import android.text.TextUtils;

import okhttp3.Response;

/** Small helpers of numbers, URLs and responses. */
public class Utilities {
    /** Rounded to four decimals. */
    public static double get4(double value) {
        // For example, get4(1.23456) gives 1.2346.
        return Math.round(value * 10000) / 10000.0;
    }

    /** Rounded to two decimals. */
    public static double get2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    public static boolean isHttpsUrl(String url) {
        return !TextUtils.isEmpty(url) && url.regionMatches(true, 0, "https://", 0, 8) && url.length() > 8;
    }

    /** The body's length from Content-Length, 0 when unknown. */
    public static long getContentLength(Response response) {
        // contentLength() is -1 when unknown. The header is then used, and a missing or unparsable
        // header gives 0.
        long length = response.body() == null ? -1 : response.body().contentLength();
        if (length < 0) {
            try {
                length = Long.parseLong(response.header("Content-Length", "0"));
            } catch (NumberFormatException e) {
                length = 0;
            }
        }
        // A negative header value also becomes 0.
        return Math.max(0, length);
    }

    /** The address of a service for the job's region; one address serves both regions. */
    public static String getUrl(short oversea, String url) {
        // Returns url unchanged for every value of oversea.
        return url;
    }
}
