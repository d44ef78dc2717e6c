/*
 * Hands out process-wide int ids from one atomic counter, so each id differs from the others.
 */
package com.velvodex.seventeen;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids that differ for the life of the process, for notifications and pending intents. */
public final class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		// Starts at 1, and two threads never get the same value.
		return last.incrementAndGet();
	}
}
