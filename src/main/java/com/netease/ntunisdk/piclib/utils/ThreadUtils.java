/*
 * Holds the picker's background helpers: ScreenRelative drops the cached grid tile size, and
 * MediaRelative puts files into the media store. insertMedia2Album creates a pending media-store
 * entry, streams the file into it, clears the pending flag, then builds a MediaInfoEntity from the
 * stored row via entity.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Work the picker does off the main thread. */
public class ThreadUtils {
    /** Sizes that depend on the screen. */
    public static class ScreenRelative {
        public static void resetCache() {
            ScreenAdaptation.reset();
        }
    }

    /** The device's media store. */
    public static class MediaRelative {
        /** Copies the file into the media store (Pictures or Movies, under folder); null when it fails. */
        public MediaInfoEntity insertMedia2Album(Context context, String path, ConstLegacy.MediaType type, String folder) {
            File file = new File(path);
            // The text after the last dot, lowercased, becomes the extension that picks the image
            // MIME type; a name with no dot gives an empty extension.
            String[] parts = OtherUtils.getPreSufFix(file.getName(), ".");
            // Created pending, so the entry stays hidden from other apps until the update below
            // clears IS_PENDING.
            Uri uri = OtherUtils.createMediaUri(context, file.getName(), type, true, parts[1].toLowerCase(), folder);
            if (uri == null) {
                return null;
            }
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                Files.copy(file.toPath(), out);
            } catch (Exception e) {
                Log.w("MediaRelative", "insertMedia2Album " + path + ": " + e);
                // On a failed copy the half-written entry is deleted, so no empty item is left in
                // the album.
                context.getContentResolver().delete(uri, null, null);
                return null;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, done, null, null);
            return entity(context, uri, type);
        }

        /** The media store's item at uri. */
        public static MediaInfoEntity entity(Context context, Uri uri, ConstLegacy.MediaType type) {
            MediaInfoEntity e = new MediaInfoEntity();
            e.uri = uri;
            e.mediaType = type;
            e.mediaTypeString = type == ConstLegacy.MediaType.VIDEO ? "video" : "image";
            // DATA gives the stored file's path; absolutePath and name stay null when the cursor
            // is null or empty.
            try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    e.absolutePath = c.getString(0);
                    e.name = c.getString(1);
                }
            }
            if (type != ConstLegacy.MediaType.VIDEO && e.absolutePath != null) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Only the image header is read and no bitmap is allocated; outWidth and outHeight
                // are -1 when decoding fails, which the Math.max calls turn into 0.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(e.absolutePath, o);
                e.width = Math.max(0, o.outWidth);
                e.height = Math.max(0, o.outHeight);
            }
            return e;
        }

        /** Copies a stream to a file. */
        public static void copy(InputStream in, File dest) throws IOException {
            // An existing dest is overwritten; the input stream is left open for the caller to
            // close.
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
