package com.netease.ntunisdk.base;

/** Stand-in for the SDK framework's listener of plug-in replies (outside code), set by the host. */
public interface OnExtendFuncListener {
    void onExtendFuncCall(String json);
}
