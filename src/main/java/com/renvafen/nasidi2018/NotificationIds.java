package com.renvafen.nasidi2018;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new, so the system does not merge two of them.
 */
public final class NotificationIds {

	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff) << 8);

	private NotificationIds() {
	}

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
