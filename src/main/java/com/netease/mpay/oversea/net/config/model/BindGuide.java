package com.netease.mpay.oversea.net.config.model;

/** The tips shown above the bind lists. */
public class BindGuide {
    /**
     * Kept as given; nothing here checks it for null or empty.
     */
    public final String tips;

    public BindGuide(String tips) {
        this.tips = tips;
    }
}
