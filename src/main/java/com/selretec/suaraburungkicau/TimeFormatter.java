package com.selretec.suaraburungkicau;

/**
 * Formats playback times.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on (0 gives "0:00", 61000 gives "1:01",
	 * 3661000 gives "1:01:01"). Parts of a second are dropped; negative times show as "0:00".
	 */
	public static String format(int millis)
	{
		int totalSeconds = Math.max(millis, 0) / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		StringBuilder sb = new StringBuilder();
		if (hours > 0)
		{
			sb.append(hours).append(':');
			if (minutes < 10) sb.append('0');
		}
		sb.append(minutes).append(':');
		if (seconds < 10) sb.append('0');
		sb.append(seconds);
		return sb.toString();
	}
}
