package com.selretec.suaraburungkicau;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every intervalMillis while running is set. The owner starts
 * it by posting task on handler and setting running, and stops it by removing task from handler
 * and clearing running.
 */
public class PeriodicTask
{
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final long intervalMillis = 500L;
	public boolean running;
	/**
	 * Runs the wrapped Runnable, then posts itself again while running is set.
	 */
	public final Runnable task;

	public PeriodicTask(final Runnable runnable)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				runnable.run();
				if (running) handler.postDelayed(this, intervalMillis);
			}
		};
	}
}
