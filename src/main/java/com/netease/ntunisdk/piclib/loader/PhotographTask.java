/*
 * Finishes a camera capture. It clears IS_PENDING on the MediaStore row the camera wrote, builds
 * an entity for that row and marks it as selection number 1. The resolver update and the entity
 * building run on the calling thread; only the view-model changes are posted to the UI thread,
 * where the item becomes the only selection and sendSelected fires.
 */
package com.netease.ntunisdk.piclib.loader;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;

/** Takes the photo or video the camera wrote to uri as the one selected item and sends it. */
public class PhotographTask implements Runnable {
    private final Activity activity;
    private final String uri;
    private final ViewModelPicLib viewModel;

    public PhotographTask(Activity activity, String uri, ViewModelPicLib viewModel) {
        this.activity = activity;
        this.uri = uri;
        this.viewModel = viewModel;
    }

    @Override
    public void run() {
        Uri media = Uri.parse(uri);
        ContentValues done = new ContentValues();
        // Setting IS_PENDING to 0 makes the new MediaStore row visible to other readers.
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        activity.getContentResolver().update(media, done, null, null);
        // The type is read from the Uri text: one containing "/video/" is VIDEO, anything else a
        // single-frame image.
        ConstLegacy.MediaType type = uri.contains("/video/") ? ConstLegacy.MediaType.VIDEO : ConstLegacy.MediaType.SINGLE_FRAME_IMAGE;
        MediaInfoEntity entity = ThreadUtils.MediaRelative.entity(activity, media, type);
        entity.selectedIndex = 1;
        activity.runOnUiThread(() -> {
            viewModel.selectedHolder.selectedList.clear();
            viewModel.selectedHolder.selectedList.add(entity);
            // The loading cover is cleared before sendSelected fires.
            viewModel.loadingCover.setValue(false);
            viewModel.sendSelected.setValue(true);
        });
    }
}
