package com.netease.unisdk.gmbridge5.data;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the GM web SDK's language info (outside code): the language of the GM pages. */
public class I18nInfo implements Parcelable {
    public final String language;

    public I18nInfo(String language) {
        this.language = language;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(language);
    }

    public static final Creator<I18nInfo> CREATOR = new Creator<I18nInfo>() {
        @Override
        public I18nInfo createFromParcel(Parcel in) {
            return new I18nInfo(in.readString());
        }

        @Override
        public I18nInfo[] newArray(int size) {
            return new I18nInfo[size];
        }
    };
}
