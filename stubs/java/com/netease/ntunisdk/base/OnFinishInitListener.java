package com.netease.ntunisdk.base;

/** Stand-in for the SDK framework's init listener (outside code). */
public interface OnFinishInitListener {
    void finishInit(int code);
}
