package com.netease.pharos.threadManager;

import java.util.Timer;

/** The one timer that repeated link checks and KCP ticks run on. */
public class TimerManager {
    private static final TimerManager INSTANCE = new TimerManager();
    /**
     * A daemon thread, so the timer does not keep the process alive. All tasks share its one
     * thread, so a slow task delays the rest.
     */
    private final Timer timer = new Timer("pharos-timer", true);

    public static TimerManager getInstance() {
        return INSTANCE;
    }

    public Timer getTimer() {
        return timer;
    }
}
