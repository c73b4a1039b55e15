/*
 * Holds the picture library's shared constants: the media kinds it handles and a ViewModel
 * factory.
 */
package com.netease.ntunisdk.piclib.constant;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;

/** The picture library's constants. */
public class ConstLegacy {
    /** Still images, animated images (GIF) and videos. */
    public enum MediaType {
        /**
         * MediaInfoEntity parcels these by ordinal, so reordering or inserting values changes how
         * parcelled entities read back.
         */
        SINGLE_FRAME_IMAGE, MULTI_FRAME_IMAGE, VIDEO
    }

    public static final ViewModelProvider.Factory VMPFactory = new ViewModelProvider.Factory() {
        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Ignores modelClass and always builds a ViewModelPicLib, so the factory must only be
            // asked for that type.
            return (T) new ViewModelPicLib();
        }
    };
}
