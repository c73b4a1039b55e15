/*
 * Java side of a native detection library: every method except the constructors runs through JNI,
 * covering initialization, scene diagnosis, callback registration and string properties.
 */
package com.netease.ngdetect.jni;

import android.content.Context;
import android.util.Log;

import com.netease.ngdetect.jni.listener.SetLogHookCallback;
import com.netease.ngdetect.jni.listener.UploadDataCallback;

public class DetectProxy
{

    // 初始化
    public native void detectInit(String uid, String sid, boolean init);

    public native void setUploadCallback(UploadDataCallback pUploadCallback);

    public native void diagnose(int scene, String arg);

    public native void setLogHook(SetLogHookCallback hookresult);

    // 设置单个属性，如"device_id"
    public native void setPropStr(String key, String value);

    // 获取单个属性，如"device_id"
    public native String getPropStr(String key);

    static
    {
        // This runs once, when the class is initialized, so the library is loaded before any
        // constructor or native method can run.
        System.loadLibrary("ngdetect-jni-lib");
    }


    public DetectProxy() {}

    public DetectProxy(Context context) {
        try {
            // A failure here is only logged at debug level, and construction still completes.
            setPropStr("cache_file_path", context.getFilesDir().getAbsolutePath());
        } catch (Exception e) {
            Log.d("DetectProxy", "init set cache_file_path: " + e.getMessage());
        }
    }
}
