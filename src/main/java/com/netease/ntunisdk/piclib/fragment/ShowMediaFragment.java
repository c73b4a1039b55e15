/*
 * Builds the album grid from MediaStore queries. It keeps every queried item in all and the
 * current folder's subset in shown, which the RecyclerView adapter indexes, shifted by one when a
 * camera tile comes first. Selection goes through the shared SelectedHolder, so the tile numbers,
 * the Send counter and the other pages all read the same list. Page changes and sending are only
 * signalled through the view model's LiveData. The other-app pick is started on the activity, so
 * its result arrives there under TO_OTHER. load runs in onCreateView before the grid and the
 * folder list are given their adapters.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.utils.BitmapCache;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.ScreenAdaptation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The album: a grid of the device's images and/or videos (by the request's type), newest first,
 * with a camera tile when supportCamera. Tapping a tile selects it (numbered, up to maxNum);
 * "Send" sends the selection, "Preview" shows it, "Other app" picks in another app (TO_OTHER,
 * through the activity), "Folders" shows the buckets to filter the grid.
 */
public class ShowMediaFragment extends Fragment {
    /**
     * Masking with 0xffff keeps the request code in 0..65535.
     */
    public static final int TO_OTHER = Math.abs(518315287) & 0xffff;
    private static final int COLUMNS = 4;
    private ViewModelPicLib vm;
    /**
     * Images first, newest first, then videos, newest first; the two are not merged into one date
     * order.
     */
    private final List<MediaInfoEntity> all = new ArrayList<>();
    /**
     * The items of the chosen folder, or all of them; the adapter's positions refer to this list.
     */
    private final List<MediaInfoEntity> shown = new ArrayList<>();
    /**
     * Index 0 is the all-media label; after it come folder names in the order they are first seen.
     */
    private final List<String> buckets = new ArrayList<>();
    private TextView send;
    /**
     * Kept so that filter can tell the grid that shown changed.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Resolves a view id by its resource name through ResUtil, which lets the layout ids be looked
     * up by string.
     */
    private View find(View root, String id) {
        return root.findViewById(ResUtil.getIdId(requireContext(), id));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResUtil.getLayoutId(requireContext(), "us_pic_show_media"), container, false);
        vm = new ViewModelProvider(requireActivity(), ConstLegacy.VMPFactory).get(ViewModelPicLib.class);
        // Fills all, shown and buckets before the adapters that read them are created.
        load();
        RecyclerView grid = (RecyclerView) find(root, "rv_pic_media");
        grid.setLayoutManager(new GridLayoutManager(requireContext(), COLUMNS));
        adapter = new Tiles();
        grid.setAdapter(adapter);
        send = (TextView) find(root, "tv_pic_send");
        // Send with an empty selection does nothing.
        send.setOnClickListener(v -> {
            if (!vm.selectedHolder.selectedList.isEmpty()) {
                vm.sendSelected.setValue(true);
            }
        });
        find(root, "tv_pic_preview").setOnClickListener(v -> {
            if (!vm.selectedHolder.selectedList.isEmpty()) {
                vm.newFragment.setValue(PreviewMediaFragment.class.getName());
            }
        });
        find(root, "tv_pic_other").setOnClickListener(v -> {
            ConstLegacy.MediaType type = vm.mediaRequestOptions.type;
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(type == null ? "*/*" : type == ConstLegacy.MediaType.VIDEO ? "video/*" : "image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, vm.mediaRequestOptions.maxNum > 1);
            // Started on the activity rather than the fragment, so onActivityResult there receives
            // TO_OTHER.
            requireActivity().startActivityForResult(pick, TO_OTHER);
        });
        ListView bucketList = (ListView) find(root, "lv_pic_bucket");
        bucketList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, buckets));
        bucketList.setOnItemClickListener((parent, view, position, id) -> {
            // Row 0, the all-media label, becomes a null filter; any other row filters on its
            // folder name, so the position decides and not the text.
            filter(position == 0 ? null : buckets.get(position));
            vm.showBucket.setValue(false);
        });
        // Flips the folder list; a value that was never set counts as closed.
        find(root, "tv_pic_bucket").setOnClickListener(v -> vm.showBucket.setValue(!Boolean.TRUE.equals(vm.showBucket.getValue())));
        // Bound to the view's lifecycle, so the observer goes away with the view.
        vm.showBucket.observe(getViewLifecycleOwner(), open -> bucketList.setVisibility(open ? View.VISIBLE : View.GONE));
        // The counter starts from the current selection size, which may already be above zero when
        // another page selected items.
        updateSend();
        return root;
    }

    /** The device's media of the asked type, newest first (animated images only with supportGif). */
    private void load() {
        // A null or MULTI_FRAME_IMAGE type queries both tables, VIDEO only videos,
        // SINGLE_FRAME_IMAGE only images.
        ConstLegacy.MediaType type = vm.mediaRequestOptions.type;
        if (type != ConstLegacy.MediaType.VIDEO) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        }
        if (type != ConstLegacy.MediaType.SINGLE_FRAME_IMAGE) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        }
        // The set drops repeated folder names and keeps the order they were first seen, with the
        // label first; two directories with the same last name share one bucket.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        names.add(ResUtil.getString(requireContext(), "picedit_all_media"));
        for (MediaInfoEntity e : all) {
            names.add(new File(e.absolutePath).getParentFile().getName());
        }
        buckets.addAll(names);
        shown.addAll(all);
    }

    private void query(Uri table, boolean video) {
        // The getters below read these columns by index 0 to 5, so the order here must stay as it
        // is.
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT};
        // Try-with-resources closes the cursor; a null cursor is skipped by the loop's null check.
        try (Cursor c = requireContext().getContentResolver().query(table, columns, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                // Only the MIME type image/gif counts as animated; other formats are treated as
                // single-frame images.
                boolean gif = "image/gif".equals(c.getString(3));
                if (gif && !vm.mediaRequestOptions.supportGif) {
                    continue;
                }
                MediaInfoEntity e = new MediaInfoEntity();
                // The content Uri is the table Uri with the row's _ID appended.
                e.uri = Uri.withAppendedPath(table, c.getString(0));
                e.absolutePath = c.getString(1);
                e.name = c.getString(2);
                e.width = c.getInt(4);
                e.height = c.getInt(5);
                // Videos are VIDEO, GIFs MULTI_FRAME_IMAGE, and every other image
                // SINGLE_FRAME_IMAGE.
                e.mediaType = video ? ConstLegacy.MediaType.VIDEO : gif ? ConstLegacy.MediaType.MULTI_FRAME_IMAGE
                        : ConstLegacy.MediaType.SINGLE_FRAME_IMAGE;
                e.mediaTypeString = video ? "video" : "image";
                all.add(e);
            }
        }
    }

    /**
     * null keeps every item; otherwise only items whose parent directory has that last name stay.
     */
    private void filter(String bucket) {
        shown.clear();
        for (MediaInfoEntity e : all) {
            if (bucket == null || bucket.equals(new File(e.absolutePath).getParentFile().getName())) {
                shown.add(e);
            }
        }
        // The whole list is replaced, so the entire grid is rebound.
        adapter.notifyDataSetChanged();
    }

    /**
     * With 2 selected and maxNum 9 this reads "<send label> (2/9)".
     */
    private void updateSend() {
        send.setText(ResUtil.getString(requireContext(), "picedit_send") + " (" + vm.selectedHolder.selectedList.size()
                + "/" + vm.mediaRequestOptions.maxNum + ")");
    }

    private boolean cameraTile() {
        return vm.mediaRequestOptions.supportCamera;
    }

    /** The grid's tiles: an image with the selection number over it; the camera tile first. */
    private class Tiles extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Square tiles sized by ScreenAdaptation for the four columns.
            int size = ScreenAdaptation.tileSize(parent.getContext(), COLUMNS);
            FrameLayout tile = new FrameLayout(parent.getContext());
            tile.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.rgb(0x42, 0x42, 0x42));
            // The image is 4 pixels smaller than the tile and centred, leaving a 2-pixel gap on
            // each side.
            tile.addView(image, new FrameLayout.LayoutParams(size - 4, size - 4, Gravity.CENTER));
            TextView label = new TextView(parent.getContext());
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
            // onBindViewHolder finds the image as child 0 and this label as child 1, so the order
            // of addView matters.
            tile.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            // An anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(tile) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            FrameLayout tile = (FrameLayout) holder.itemView;
            ImageView image = (ImageView) tile.getChildAt(0);
            TextView label = (TextView) tile.getChildAt(1);
            // With supportCamera, position 0 is the camera tile and every media tile moves one
            // position down.
            if (cameraTile() && position == 0) {
                image.setImageBitmap(null);
                label.setText(ResUtil.getString(requireContext(), "picedit_camera"));
                tile.setOnClickListener(v -> vm.newFragment.setValue("TakeMediaFragment"));
                return;
            }
            // With the camera tile, position 3 shows shown.get(2).
            MediaInfoEntity e = shown.get(position - (cameraTile() ? 1 : 0));
            image.setImageBitmap(thumbnail(e, tile.getLayoutParams().width));
            // A selected item shows its number; otherwise a video shows a play mark and an image
            // shows nothing.
            label.setText(e.selectedIndex > 0 ? String.valueOf(e.selectedIndex)
                    : e.mediaType == ConstLegacy.MediaType.VIDEO ? "▶" : "");
            tile.setContentDescription(e.name);
            tile.setOnClickListener(v -> {
                // toggle fails only when the selection is full; the toast then shows maxNum.
                if (!vm.selectedHolder.toggle(e)) {
                    Toast.makeText(requireContext(), vm.mediaRequestOptions.maxNum + "", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Unselecting renumbers the other selected items, so every tile is rebound, not
                // just this one.
                notifyDataSetChanged();
                updateSend();
                // With singleJumpClip, only the tap that makes this the first selected item opens
                // the editor.
                if (vm.singleJumpClip && e.selectedIndex == 1) {
                    vm.newFragment.setValue(EditMediaFragment.class.getName());
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra item for the camera tile when it is shown.
            return shown.size() + (cameraTile() ? 1 : 0);
        }
    }

    /**
     * Videos get no thumbnail, so their tiles show only the grey background and the play mark.
     */
    private Bitmap thumbnail(MediaInfoEntity e, int size) {
        if (e.mediaType == ConstLegacy.MediaType.VIDEO) {
            return null;
        }
        BitmapCache cache = BitmapCache.getBitmapCache(requireContext());
        Bitmap bitmap = cache.get(e.absolutePath);
        if (bitmap == null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Sample by the longer side over the tile size: a 4000x3000 image in a 270-pixel tile
            // gives 14, which BitmapFactory rounds down to 8, decoding 500x375. An unknown size of
            // 0 gives 1.
            o.inSampleSize = Math.max(1, Math.max(e.width, e.height) / Math.max(1, size));
            bitmap = BitmapFactory.decodeFile(e.absolutePath, o);
            if (bitmap != null) {
                // Cached by path only, so later tiles reuse this bitmap whatever their size.
                cache.put(e.absolutePath, bitmap);
            }
        }
        return bitmap;
    }
}
