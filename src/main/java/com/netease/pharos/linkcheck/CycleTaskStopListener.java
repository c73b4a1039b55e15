package com.netease.pharos.linkcheck;

/** Hears the end of a repeated link check, with the check's extra. */
public interface CycleTaskStopListener {
    /**
     * Called once the repeated check ends.
     */
    void callBack(String extra);
}
