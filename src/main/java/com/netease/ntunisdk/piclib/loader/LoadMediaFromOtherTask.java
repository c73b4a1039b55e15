/*
 * Runs off the UI thread: collects the picked Uris, copies each into a new file under the external
 * cache, and builds a numbered entity for each copy. The batch is then handed to the UI thread,
 * where it replaces the whole selection and sets sendSelected, or a toast shows when nothing could
 * be copied. The constructor publishes the task in the static loadMediaFromOtherTask so other code
 * can reach and cancel it; both cancel and the UI-thread hand-off clear that field. Cancelling
 * sets a flag that is checked before each item and again at the hand-off.
 */
package com.netease.ntunisdk.piclib.loader;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;
import com.netease.ntunisdk.piclib.view.LoadingCover;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes over what another app picked (the result Intent's data or clip data): each item is copied
 * into the app's cache and sent as the selection, at most maxNum. The running task is
 * loadMediaFromOtherTask until it ends; cancel stops it.
 */
public class LoadMediaFromOtherTask implements Runnable {
    public static volatile LoadMediaFromOtherTask loadMediaFromOtherTask;
    private final Intent data;
    private final Activity activity;
    private final ViewModelPicLib viewModel;
    private final LoadingCover loadingCover;
    private volatile boolean cancelled;

    public LoadMediaFromOtherTask(Intent data, Activity activity, ViewModelPicLib viewModel, LoadingCover loadingCover) {
        this.data = data;
        this.activity = activity;
        this.viewModel = viewModel;
        this.loadingCover = loadingCover;
        loadMediaFromOtherTask = this;
    }

    public void cancel() {
        cancelled = true;
        loadMediaFromOtherTask = null;
        // The dismissal is posted to the UI thread so cancel can be called from any thread.
        activity.runOnUiThread(loadingCover::dismiss);
    }

    @Override
    public void run() {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        // Clip data (a multiple pick) is read first; getData is used only when the clip gave no
        // Uris.
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            uris.add(clip.getItemAt(i).getUri());
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        List<MediaInfoEntity> picked = new ArrayList<>();
        for (Uri uri : uris) {
            // With 12 items picked and maxNum 9, only 9 copies are taken; a failed copy does not
            // count, so a later item can take its place.
            if (cancelled || picked.size() >= viewModel.mediaRequestOptions.maxNum) {
                break;
            }
            // String.valueOf turns an unknown (null) type into "null", which ends up as a ".bin"
            // image.
            String mime = String.valueOf(activity.getContentResolver().getType(uri));
            boolean video = mime.startsWith("video/");
            // The extension is the MIME subtype, so "image/png" gives "png".
            String ext = mime.contains("/") ? mime.substring(mime.indexOf('/') + 1) : "bin";
            // The index of the copy keeps files made in the same millisecond apart.
            File copy = new File(activity.getExternalCacheDir(), "other_" + System.currentTimeMillis() + "_" + picked.size() + "." + ext);
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                ThreadUtils.MediaRelative.copy(in, copy);
            } catch (Exception e) {
                continue;
            }
            MediaInfoEntity e = new MediaInfoEntity();
            e.mediaType = video ? ConstLegacy.MediaType.VIDEO : ConstLegacy.MediaType.SINGLE_FRAME_IMAGE;
            e.mediaTypeString = video ? "video" : "image";
            // A width and height of 0 mean the size of the copy is not known.
            e = e.derive(copy.getPath(), Uri.fromFile(copy), 0, 0);
            e.selectedIndex = picked.size() + 1;
            picked.add(e);
        }
        activity.runOnUiThread(() -> {
            // Cleared before the cancelled check, so the static field is released in every
            // outcome.
            loadMediaFromOtherTask = null;
            viewModel.loadingCover.setValue(false);
            if (cancelled) {
                return;
            }
            if (picked.isEmpty()) {
                Toast.makeText(activity, ResUtil.getString(activity,
                        "picedit_add_failed"), Toast.LENGTH_SHORT).show();
                return;
            }
            // The picked items replace any selection made in the album; they are not merged with
            // it.
            viewModel.selectedHolder.selectedList.clear();
            viewModel.selectedHolder.selectedList.addAll(picked);
            viewModel.sendSelected.setValue(true);
        });
    }
}
