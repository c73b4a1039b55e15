package com.dev.downloader.model;

import java.util.BitSet;

/** The mirrors an item has tried, by index. */
public class MirrorBit {
    private final BitSet bits = new BitSet();

    public synchronized boolean get(int index) {
        // Negative indexes, such as -1 for no mirror, always read as untried and are never stored.
        return index >= 0 && bits.get(index);
    }

    public synchronized void set(int index) {
        if (index >= 0) {
            bits.set(index);
        }
    }
}
