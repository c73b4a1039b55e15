package com.netease.ngdetect.jni.listener;

/** Receives each diagnosis record (JSON) from the native library. */
public interface UploadDataCallback {
    void onUploadData(String record);
}
