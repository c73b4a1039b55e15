package com.dev.downloader.hash;

/** A hash of bytes as text. */
public interface HashBytesInterface {
    /**
     * Hashes a whole array at once, unlike the streaming XxHashingInterface.
     */
    String getResult(byte[] bytes);
}
