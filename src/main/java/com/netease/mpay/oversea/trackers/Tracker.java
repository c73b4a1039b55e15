package com.netease.mpay.oversea.trackers;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Records the screens' events; the analytics service behind it is not rebuilt. */
public class Tracker {
    private static final Tracker INSTANCE = new Tracker();
    /**
     * Events are kept in memory for the life of the process and are never cleared here.
     */
    public final List<String> events = new ArrayList<>();

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(Context context, String event) {
        // Each event is also logged under the tag MpayTracker; context is not used.
        events.add(event);
        Log.i("MpayTracker", event);
    }
}
