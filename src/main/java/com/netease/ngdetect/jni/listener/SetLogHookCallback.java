package com.netease.ngdetect.jni.listener;

/** Receives the native library's log lines. */
public interface SetLogHookCallback {
    void onLog(String line);
}
