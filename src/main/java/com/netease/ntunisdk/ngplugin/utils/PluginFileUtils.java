/*
 * Copies a skin package into a destination folder, opening the source either from a file path or
 * from the app's assets through the same Source callback. bring first scans the source as a zip.
 * An AndroidManifest.xml entry marks the source itself as the package, which is then reopened and
 * copied whole; an .apk entry found earlier is extracted on its own. Any other source gives null,
 * as do I/O failures, which are logged.
 */
package com.netease.ntunisdk.ngplugin.utils;

import android.content.Context;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Brings a skin package into the app's skin folder. The source is the package itself, or a zip
 * that holds it (its first .apk entry); it is written as packName, or under the source's name.
 */
public class PluginFileUtils {
    public static String spliceSkinPath(Context context) {
        // Only builds the path; the folder is created later by bring.
        return new File(context.getFilesDir(), "skin").getAbsolutePath();
    }

    public static String unzip(String path, String destDir, String packName) {
        File source = new File(path);
        if (!source.isFile()) {
            return null;
        }
        try {
            // The lambda lets bring open the file twice, once to scan and once to copy.
            return bring(() -> new FileInputStream(source), source.getName(), destDir, packName);
        } catch (IOException e) {
            PluginLogger.logStackTrace(e);
            return null;
        }
    }

    public static String unzipCopyFromAssets(Context context, String name, String destDir, String packName) {
        try {
            return bring(() -> context.getAssets().open(name), name, destDir, packName);
        } catch (IOException e) {
            PluginLogger.logStackTrace(e);
            return null;
        }
    }

    private interface Source {
        InputStream open() throws IOException;
    }

    private static String bring(Source source, String sourceName, String destDir, String packName) throws IOException {
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        new File(destDir).mkdirs();
        // packName names the output when given, otherwise the source's name does, e.g. skin.zip
        // with a null packName writes destDir/skin.zip even when an inner .apk is extracted.
        File dest = new File(destDir, packName != null ? packName : sourceName);
        boolean isPackage = false;
        try (ZipInputStream zip = new ZipInputStream(source.open())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Entries are checked in zip order, so whichever comes first, a manifest or an
                // .apk, decides the outcome.
                if (entry.getName().equals("AndroidManifest.xml")) {
                    isPackage = true;
                    break;
                }
                if (entry.getName().endsWith(".apk")) {
                    // copy reads only the current entry, since ZipInputStream stops reads at the
                    // end of each entry.
                    copy(zip, dest);
                    return dest.getAbsolutePath();
                }
            }
        }
        if (!isPackage) {
            return null;
        }
        // Reopened because the first stream was used up and closed; the whole source is copied
        // byte for byte.
        try (InputStream in = source.open()) {
            copy(in, dest);
        }
        return dest.getAbsolutePath();
    }

    private static void copy(InputStream in, File dest) throws IOException {
        // Replaces any existing file at dest.
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }
}
