package com.brivira.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that tell the log lines of one operation from those of another.
 */
public class CryptoId {

	private static final AtomicInteger nextId = new AtomicInteger();

	/**
	 * A new id on every call, safe to call from several threads.
	 */
	public static int getId() {
		return nextId.incrementAndGet();
	}
}
