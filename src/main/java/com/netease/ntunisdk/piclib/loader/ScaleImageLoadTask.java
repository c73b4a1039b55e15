/*
 * Decodes the image at a power-of-two sample and scales it down, never up, to fit inside showSize.
 * It then writes the result as PNG or JPEG depending on fileName's extension and passes an entity
 * with the new path and size to the listener on the UI thread. On any failure the original entity
 * is passed on instead, so the listener receives either the scaled copy or the original unless the
 * task was cancelled. tag is handed back unchanged so the caller can match each answer to its
 * request.
 */
package com.netease.ntunisdk.piclib.loader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Writes a copy of an image scaled to fit showSize under the app's external cache, then tells the listener. */
public class ScaleImageLoadTask implements Runnable {
    public interface OnScaleCallbackListener {
        void onScale(MediaInfoEntity scaled, long tag);
    }

    private final Activity activity;
    private final MediaInfoEntity entity;
    private final OnScaleCallbackListener listener;
    private final int[] showSize;
    private final String fileName;
    private final long tag;
    private volatile boolean cancelled;

    public ScaleImageLoadTask(Activity activity, MediaInfoEntity entity, OnScaleCallbackListener listener, int[] showSize,
                              String fileName, long tag) {
        this.activity = activity;
        this.entity = entity;
        this.listener = listener;
        this.showSize = showSize;
        this.fileName = fileName;
        this.tag = tag;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        MediaInfoEntity result = entity;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions into outWidth and outHeight.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(entity.absolutePath, o);
            o.inJustDecodeBounds = false;
            o.inSampleSize = 1;
            // The sample doubles while half of it still covers showSize: 4000x3000 fitted to
            // 1080x1080 stops at 2, because at 4 the sizes would be 1000 and 750.
            while (o.outWidth / (o.inSampleSize * 2) >= showSize[0] || o.outHeight / (o.inSampleSize * 2) >= showSize[1]) {
                o.inSampleSize *= 2;
            }
            Bitmap decoded = BitmapFactory.decodeFile(entity.absolutePath, o);
            // Capped at 1 so small images are not enlarged; 2000x1500 into 1080x1080 gives 0.54,
            // that is 1080x810.
            float scale = Math.min(1f, Math.min(showSize[0] / (float) decoded.getWidth(), showSize[1] / (float) decoded.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                    Math.max(1, Math.round(decoded.getHeight() * scale)), true);
            File out = new File(activity.getExternalCacheDir(), fileName);
            try (OutputStream os = new FileOutputStream(out)) {
                // PNG ignores the quality value of 90; only JPEG uses it.
                scaled.compress(fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
            }
            result = entity.derive(out.getPath(), Uri.fromFile(out), scaled.getWidth(), scaled.getHeight());
        } catch (Exception e) {
            // An unreadable file makes decoded null and fails in the line above; it ends here, and
            // the original entity is passed on.
            Log.w("ScaleImageLoadTask", "not scaled, sent as it is: " + entity.absolutePath + ": " + e);
        }
        final MediaInfoEntity done = result;
        activity.runOnUiThread(() -> {
            // The check runs on the UI thread, so a cancel made after the post still stops the
            // callback.
            if (!cancelled && listener != null) {
                listener.onScale(done, tag);
            }
        });
    }
}
