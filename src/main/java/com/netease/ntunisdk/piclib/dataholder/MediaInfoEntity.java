/*
 * Describes one image or video item and passes it between components as a Parcelable. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, with the enum
 * stored as its ordinal, -1 for null, and the edited version nested as another entity. derive
 * builds the record for a new file of the same item, keeping its selection index and media kind
 * but not its edited version.
 */
package com.netease.ntunisdk.piclib.dataholder;

import java.io.File;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;

/** One picked, taken or saved image or video. selectedIndex is 1-based and kept through editing and scaling. */
public class MediaInfoEntity implements Parcelable {
    public String absolutePath;
    public Uri uri;
    public int selectedIndex;
    /** "image" or "video". */
    public String mediaTypeString;
    /**
     * Parcelled recursively inside this entity.
     */
    public MediaInfoEntity editedEntity;
    public ConstLegacy.MediaType mediaType;
    public int width;
    public int height;
    public String name;

    public MediaInfoEntity() {
    }

    /** A copy for a new file of this item (edited or scaled), keeping its index and kind. */
    public MediaInfoEntity derive(String path, Uri uri, int width, int height) {
        MediaInfoEntity e = new MediaInfoEntity();
        e.absolutePath = path;
        e.uri = uri;
        e.selectedIndex = selectedIndex;
        e.mediaTypeString = mediaTypeString;
        e.mediaType = mediaType;
        e.width = width;
        e.height = height;
        // name is taken from path, e.g. /x/pic_1.jpg gives pic_1.jpg; editedEntity stays null.
        e.name = new File(path).getName();
        return e;
    }

    /**
     * The read order must match writeToParcel exactly; changing one side alone misreads every
     * later field.
     */
    protected MediaInfoEntity(Parcel in) {
        absolutePath = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        selectedIndex = in.readInt();
        mediaTypeString = in.readString();
        editedEntity = in.readParcelable(MediaInfoEntity.class.getClassLoader());
        int type = in.readInt();
        // -1 restores null; any other value indexes MediaType, so it depends on the enum's order.
        mediaType = type < 0 ? null : ConstLegacy.MediaType.values()[type];
        width = in.readInt();
        height = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(absolutePath);
        dest.writeParcelable(uri, flags);
        dest.writeInt(selectedIndex);
        dest.writeString(mediaTypeString);
        dest.writeParcelable(editedEntity, flags);
        // Ordinal, or -1 for a null type, read back by the parcel constructor.
        dest.writeInt(mediaType == null ? -1 : mediaType.ordinal());
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Parcel to rebuild entities through the protected parcel constructor.
     */
    public static final Creator<MediaInfoEntity> CREATOR = new Creator<MediaInfoEntity>() {
        @Override
        public MediaInfoEntity createFromParcel(Parcel in) {
            return new MediaInfoEntity(in);
        }

        @Override
        public MediaInfoEntity[] newArray(int size) {
            return new MediaInfoEntity[size];
        }
    };
}
