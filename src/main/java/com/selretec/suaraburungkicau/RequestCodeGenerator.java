package com.selretec.suaraburungkicau;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one different within the process.
 */
public final class RequestCodeGenerator
{
	/**
	 * Starts above the small codes the screens use for permission and activity requests.
	 */
	private static final AtomicInteger nextCode = new AtomicInteger(1000);

	private RequestCodeGenerator()
	{
	}

	public static int next()
	{
		return nextCode.getAndIncrement();
	}
}
