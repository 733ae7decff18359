/*
 * Counts up from 0 with incrementAndGet, so the first id is 1 and concurrent callers never share
 * one until the counter wraps past Integer.MAX_VALUE.
 */
package com.E.L.I.lab.dev3939.andapps023;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique within the process, such as PendingIntent request codes. */
public final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
