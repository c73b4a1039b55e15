/*
 * Creates xxHash wrappers over one shared factory that is built lazily on first use; class-level
 * synchronization keeps it from being built twice.
 */
package com.dev.downloader.hash;

import net.jpountz.xxhash.XXHashFactory;

public class XxHashingManager {
	private static XXHashFactory factory; 

	public synchronized static XxHashingInterface createInstance(final int bitWidth) {
		return createInstance(bitWidth, 0);
	}

	public synchronized static XxHashingInterface createInstance(final int bitWidth, int seed) {
		if(factory == null)
			factory = XXHashFactory.fastestInstance();
		// Widths 64 and 1 give XxHash64; every other value, such as 16, gives XxHash32.
		switch(bitWidth) {
		case 32:
		default:
			return new XxHash32(factory, seed);
		case 1:
		case 64:
			return new XxHash64(factory, seed);
		} 
	}
}
