package com.dev.downloader.hash;

/** A streaming xxHash: update with bytes, then the hash as hex. */
public interface XxHashingInterface {
    void update(byte[] bytes, int offset, int length);

    /**
     * Covers every byte passed to update so far.
     */
    String getResult();
}
