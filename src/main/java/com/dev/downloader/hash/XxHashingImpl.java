/*
 * Base for xxHash wrappers that keeps the XXHashFactory passed to its constructors for subclasses.
 */
package com.dev.downloader.hash;

import net.jpountz.xxhash.XXHashFactory;

public abstract class XxHashingImpl implements XxHashingInterface {

	protected final XXHashFactory factory;

	public XxHashingImpl(XXHashFactory xxHashFactory) {
		this(xxHashFactory, 0);
	}

	public XxHashingImpl(XXHashFactory xxHashFactory, int seed) {
		factory = xxHashFactory;
	}
}
