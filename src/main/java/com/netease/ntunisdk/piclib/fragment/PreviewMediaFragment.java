/*
 * Shows the first selected item large, using its cropped editedEntity when one is set, with Send
 * and Edit buttons. Both buttons only post to the activity-scoped view model: Send sets
 * sendSelected, and Edit asks for EditMediaFragment by its class name through newFragment. Edit is
 * shown only for single-frame images when supportImageEdit is on.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.utils.BitmapCache;
import com.netease.ntunisdk.piclib.utils.ResUtil;


/** The first selected item large, with "Send" and, when supportImageEdit, "Edit". */
public class PreviewMediaFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResUtil.getLayoutId(requireContext(), "us_pic_preview_media"), container, false);
        ViewModelPicLib vm = new ViewModelProvider(requireActivity(), ConstLegacy.VMPFactory).get(ViewModelPicLib.class);
        MediaInfoEntity item = vm.selectedHolder.selectedList.get(0);
        // The picture follows editedEntity, but the Edit check below looks at the original item's
        // mediaType.
        MediaInfoEntity shown = item.editedEntity != null ? item.editedEntity : item;
        ImageView image = root.findViewById(ResUtil.getIdId(requireContext(), "iv_pic_preview"));
        image.setImageBitmap(BitmapCache.decode(shown.absolutePath, 1080));
        root.findViewById(ResUtil.getIdId(requireContext(), "tv_pic_preview_send")).setOnClickListener(
                v -> vm.sendSelected.setValue(true));
        View edit = root.findViewById(ResUtil.getIdId(requireContext(), "tv_pic_preview_edit"));
        // Videos and animated images never get Edit, because the crop decodes one bitmap and saves
        // a JPEG.
        edit.setVisibility(vm.supportImageEdit && item.mediaType == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(v -> vm.newFragment.setValue(EditMediaFragment.class.getName()));
        return root;
    }
}
