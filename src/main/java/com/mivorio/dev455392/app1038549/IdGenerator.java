/*
 * Counts up atomically from 1, so concurrent callers never get the same value.
 */
package com.mivorio.dev455392.app1038549;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new id on every call, for PendingIntent request codes and notifications.
 */
final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	static int nextId() {
		return lastId.incrementAndGet();
	}
}
