package com.selretec.suaraburungkicau;

/**
 * Null-safe equality.
 */
public final class EqualsUtil
{
	private EqualsUtil()
	{
	}

	/**
	 * True when both are null, or a equals b.
	 */
	public static boolean equal(Object a, Object b)
	{
		return a == b || (a != null && a.equals(b));
	}
}
