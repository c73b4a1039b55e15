/*
 * Static helpers that read and write whole text files and the app's assets. Each method catches
 * its own IOException and reports failure as false or null instead of throwing; failures on files
 * are logged through L. readFile and readAssetsFileAsString both pass their stream to read, which
 * holds the whole content in memory.
 */
package com.netease.ntunisdk.external.protocol.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads and writes the saved protocol files and the app's assets. */
public class FileUtil {
    /**
     * Replaces any existing file at path, writing content as UTF-8. content must not be null,
     * because the NullPointerException from getBytes is not caught.
     */
    public static boolean writeFile(String path, String content) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            L.e("FileUtil", "write " + path + ": " + e);
            return false;
        }
    }

    public static String readFile(String path, String charset) {
        try (InputStream in = new FileInputStream(path)) {
            return read(in, charset);
        } catch (IOException e) {
            L.e("FileUtil", "read " + path + ": " + e);
            return null;
        }
    }

    /**
     * Tests for the asset by opening it, so any failure to open counts as absent.
     */
    public static boolean isAssetsFileExist(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String readAssetsFileAsString(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return read(in, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The charset is given by name; an unknown name throws UnsupportedEncodingException, which is
     * an IOException and so is caught by the callers.
     */
    static String read(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(charset);
    }
}
