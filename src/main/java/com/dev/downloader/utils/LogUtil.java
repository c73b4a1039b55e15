/*
 * Sends each log line to Android's log and, once file logging is on, also appends it with a
 * timestamp and level to orbit_log.txt in the app's files folder. init must run before setLFOpen,
 * because setLFOpen turns file logging on only when the folder is known.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The downloader's log; with setLFOpen() it also goes to files/orbit_log.txt of the app. */
public class LogUtil {
    private static File logDir;
    /**
     * volatile, so the switch made by setLFOpen is seen by logging threads without taking the
     * lock.
     */
    private static volatile boolean toFile;

    public static void init(Context context) {
        logDir = context.getFilesDir();
    }

    public static void setLFOpen() {
        toFile = logDir != null;
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        file("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        file("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        file("E", tag, msg);
    }

    private static synchronized void file(String level, String tag, String msg) {
        if (!toFile) {
            return;
        }
        // The file is opened in append mode and closed for every line; write failures are dropped,
        // so logging never throws.
        try (FileWriter out = new FileWriter(new File(logDir, "orbit_log.txt"), true)) {
            out.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + "/" + tag
                    + ": " + msg + "\n");
        } catch (IOException ignored) {
        }
    }
}
