package com.dev.downloader.model;

import com.dev.downloader.utils.LogUtil;

/** Options of every job: the thread mode and the speed limit (bytes a second, 0 for none). */
public class GlobalOptions {
    public enum Mode {
        Low("low"), Normal("normal"), High("high"), Extreme("extreme");

        public final String value;

        Mode(String value) {
            this.value = value;
        }
    }

    /**
     * These are volatile so a change is seen by every download thread without a lock.
     */
    public static volatile Mode mode = Mode.Normal;
    /**
     * Zero or negative means no limit. SpeedRegulator reads this on each call, so a change applies
     * at once.
     */
    public static volatile int netlimit = 0;

    public static void print() {
        LogUtil.i("GlobalOptions", "mode=" + mode.value + ", netlimit=" + netlimit);
    }
}
