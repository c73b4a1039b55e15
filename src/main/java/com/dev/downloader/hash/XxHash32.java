package com.dev.downloader.hash;

import net.jpountz.xxhash.StreamingXXHash32;
import net.jpountz.xxhash.XXHashFactory;

/** xxHash32 with its seed; the result is the hash as lower-case hex. */
public class XxHash32 extends XxHashingImpl {
    private final StreamingXXHash32 hash;

    public XxHash32(XXHashFactory factory, int seed) {
        super(factory, seed);
        // The seed is fixed when the instance is created.
        hash = factory.newStreamingHash32(seed);
    }

    @Override
    public void update(byte[] bytes, int offset, int length) {
        hash.update(bytes, offset, length);
    }

    @Override
    public String getResult() {
        // Unsigned hex without leading zeros: 0x0000abcd gives "abcd", not "0000abcd".
        return Integer.toHexString(hash.getValue());
    }
}
