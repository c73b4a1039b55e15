package com.netease.pharos.linkcheck;

/** Hears each run of a repeated link check from the second on, with the check's extra. */
public interface CheckOverNotifyListener {
    /**
     * Called from the second run on, never for the first.
     */
    void callBack(String extra);
}
