package com.dev.downloader.hash;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

/** xxHash64 with its seed; the result is the hash as lower-case hex. */
public class XxHash64 extends XxHashingImpl {
    private final StreamingXXHash64 hash;

    public XxHash64(XXHashFactory factory, int seed) {
        super(factory, seed);
        // The seed is fixed when the instance is created.
        hash = factory.newStreamingHash64(seed);
    }

    @Override
    public void update(byte[] bytes, int offset, int length) {
        hash.update(bytes, offset, length);
    }

    @Override
    public String getResult() {
        // Unsigned hex without leading zeros, so the result can be shorter than 16 digits.
        return Long.toHexString(hash.getValue());
    }
}
