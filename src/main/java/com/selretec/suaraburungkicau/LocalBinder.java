package com.selretec.suaraburungkicau;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; they reach the service through serviceReference.
 * The reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder
{
	public final WeakReference<S> serviceReference;

	public LocalBinder(S service)
	{
		serviceReference = new WeakReference<S>(service);
	}
}
