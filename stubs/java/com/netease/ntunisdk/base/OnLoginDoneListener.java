package com.netease.ntunisdk.base;

/** Stand-in for the SDK framework's login listener (outside code), set by the host. */
public interface OnLoginDoneListener {
    void loginDone(String channel, int code);
}
