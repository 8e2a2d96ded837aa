package com.garnerix.djpongpongremix;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out fresh request codes for PendingIntents.
 */
public class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int nextId()
	{
		// Starts at 1 and only grows; the ids are unique within one process only.
		return lastId.incrementAndGet();
	}
}
