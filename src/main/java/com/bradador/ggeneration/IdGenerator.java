/*
 * Hands out request codes from one static atomic counter, so calls from any thread get distinct
 * values; the first call returns 1.
 */
package com.bradador.ggeneration;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on every call, so no intent replaces an earlier one.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
