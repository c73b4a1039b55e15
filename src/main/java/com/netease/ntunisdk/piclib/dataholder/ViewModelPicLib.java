package com.netease.ntunisdk.piclib.dataholder;

import android.content.res.Configuration;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.utils.FragmentControl;
import com.netease.ntunisdk.piclib.utils.SysStatusController;

import java.util.ArrayList;
import java.util.List;

/** The state of one picking: the request, the selection and what the pages signal to the activity. */
public class ViewModelPicLib extends ViewModel {
    /** The selected items, in the order chosen (selectedIndex 1, 2, ...), at most maxSize. */
    public static class SelectedHolder {
        public final List<MediaInfoEntity> selectedList = new ArrayList<>();
        /**
         * toggle limits by this value, not by mediaRequestOptions.maxNum.
         */
        public int maxSize = 9;

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        /** Selects the item, or unselects it and renumbers the rest; false when the selection is full. */
        public boolean toggle(MediaInfoEntity item) {
            // remove matches by equals, which MediaInfoEntity leaves as identity, so the same
            // object must be passed. Example: unselecting B from A1 B2 C3 leaves A1 C2, and B gets
            // 0.
            if (selectedList.remove(item)) {
                for (int i = 0; i < selectedList.size(); i++) {
                    selectedList.get(i).selectedIndex = i + 1;
                }
                item.selectedIndex = 0;
                return true;
            }
            // A full selection refuses new items but still lets selected ones be removed.
            if (selectedList.size() >= maxSize) {
                return false;
            }
            selectedList.add(item);
            // The new item's number is its position, one past the previous last.
            item.selectedIndex = selectedList.size();
            return true;
        }
    }

    /** What the game asked for. */
    public static class MediaRequestOptions {
        public int maxNum = 9;
        /** null for both images and videos. */
        public ConstLegacy.MediaType type;
        /** 0 keeps the files as they are; 1 to 3 scale large images to a growing size. */
        public int quality = 3;
        public boolean supportCamera;
        public String methodType;
        public boolean supportGif;
        public String folder;
    }

    public int currentActivity;
    public MutableLiveData<String> newFragment;
    public MutableLiveData<Boolean> notifyShowingDataUpdate;
    public MutableLiveData<Boolean> showBucket;
    public MutableLiveData<Boolean> sendSelected;
    public MutableLiveData<Boolean> processing;
    public MutableLiveData<Boolean> loadingCover;
    public MutableLiveData<Configuration> configuration;
    public MutableLiveData<Integer> editState;
    public boolean arabFlag;
    public SysStatusController sysStatusController;
    public float density;
    public boolean supportImageEdit;
    public int scaleX;
    public int scaleY;
    public boolean singleJumpClip;
    public final SelectedHolder selectedHolder = new SelectedHolder();
    public final MediaRequestOptions mediaRequestOptions = new MediaRequestOptions();
    public final FragmentControl fragmentControl = new FragmentControl();
}
