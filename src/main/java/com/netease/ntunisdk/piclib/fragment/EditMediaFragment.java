/*
 * Shows the first selected image and, on Done, writes a centre crop of it as a JPEG and attaches
 * the result to that item as editedEntity. The fragment reads and writes the activity-scoped
 * ViewModelPicLib, so the selection, the scaleX:scaleY ratio and singleJumpClip are the same ones
 * the album and preview pages use. It never changes pages itself: it only sets sendSelected or
 * newFragment for the activity to act on. The selection must hold at least one item when the view
 * is created.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.utils.BitmapCache;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops the first selected image to scaleX:scaleY around its centre (the whole image when no ratio
 * is given); "Done" saves the crop under the app's external cache as the item's editedEntity, then
 * sends it when the edit page was opened straight away (singleJumpClip), or goes back.
 */
public class EditMediaFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResUtil.getLayoutId(requireContext(), "us_pic_edit_media"), container, false);
        // Keyed on the activity, so this is the same instance the album and preview pages hold.
        ViewModelPicLib vm = new ViewModelProvider(requireActivity(), ConstLegacy.VMPFactory).get(ViewModelPicLib.class);
        // An empty selection throws IndexOutOfBoundsException here.
        MediaInfoEntity item = vm.selectedHolder.selectedList.get(0);
        ImageView image = root.findViewById(ResUtil.getIdId(requireContext(), "iv_pic_edit"));
        // The preview is sampled down to about 1080 pixels on its longer side, while crop decodes
        // the file at full size.
        image.setImageBitmap(BitmapCache.decode(item.absolutePath, 1080));
        root.findViewById(ResUtil.getIdId(requireContext(), "tv_pic_edit_done")).setOnClickListener(v -> {
            MediaInfoEntity cropped = crop(item, vm.scaleX, vm.scaleY);
            // null means the source could not be decoded or the JPEG could not be written; the
            // item keeps whatever editedEntity it had.
            if (cropped == null) {
                Toast.makeText(requireContext(), ResUtil.getString(requireContext(), "picedit_edit_page_error"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            item.editedEntity = cropped;
            // singleJumpClip means this page was opened by the first tap in the album, so the crop
            // is sent at once instead of going back.
            if (vm.singleJumpClip) {
                vm.sendSelected.setValue(true);
            } else {
                vm.newFragment.setValue("FinishCurrentFragment");
            }
        });
        return root;
    }

    private MediaInfoEntity crop(MediaInfoEntity item, int scaleX, int scaleY) {
        Bitmap source = BitmapFactory.decodeFile(item.absolutePath);
        if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        if (scaleX > 0 && scaleY > 0) {
            // Compares the aspect ratios w/h and scaleX/scaleY by cross-multiplying in long so
            // large sizes cannot overflow; a 4000x3000 image with 1:1 gives 4000 > 3000, so the
            // width is cut to 3000.
            if ((long) w * scaleY > (long) h * scaleX) {
                // Integer division truncates, so the crop can be a pixel narrower than the exact
                // ratio.
                w = h * scaleX / scaleY;
            } else {
                h = w * scaleY / scaleX;
            }
        }
        // The offsets centre the crop; in the 4000x3000, 1:1 case x is (4000 - 3000) / 2 = 500 and
        // y is 0.
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
        // The millisecond timestamp keeps successive edits from writing to the same file.
        File out = new File(requireContext().getExternalCacheDir(), "edit_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream os = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, os);
        } catch (Exception e) {
            return null;
        }
        // The edited entity carries the new file's path, its file Uri and the cropped width and
        // height.
        return item.derive(out.getPath(), Uri.fromFile(out), cropped.getWidth(), cropped.getHeight());
    }
}
