/*
 * Hands out increasing request codes from one atomic counter.
 */
package com.zalvania.lgukorterbru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents, unique within the process.
 */
final class IdGenerator {
	/**
	 * The seed is the clock's low 16 bits times 256, so it lies between 0 and 16776960.
	 */
	private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff) << 8);

	private IdGenerator() {}

	static int next() {
		return last.incrementAndGet();
	}
}
