package com.selretec.suaraburungkicau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android plays it: launches the manifest's launcher activity, binds the real
 * services that the screen binds, and hands every started service its intents.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	ActivityController<Audio415941> controller;
	Audio415941 activity;
	private int startId;

	// A new host starts with no receivers left from an earlier run in this process
	Host()
	{
		try
		{
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static Host start()
	{
		return start(null);
	}

	// Launches the launcher activity, with the extras of the given intent if any
	static Host start(Intent extras)
	{
		Host host = new Host();
		host.serveBinding(AudioService.class, "com.selretec.suaraburungkicau.audio.action.START");
		host.serveBinding(AudioService.class, "com.selretec.suaraburungkicau.audio.action.PLAY");
		host.serveBinding(AudioCacheService.class, "com.selretec.suaraburungkicau.AudioCache.action.START");
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		if (extras != null) launch.putExtras(extras);
		host.controller = Robolectric.buildActivity(Audio415941.class, launch).setup();
		host.activity = host.controller.get();
		host.pump();
		return host;
	}

	private void serveBinding(Class<? extends Service> type, String action)
	{
		Intent intent = new Intent(action, null, app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, type), service(type).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		Service service = services.get(type);
		if (service == null)
		{
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	// Delivers the intents of started services and runs what is posted, until nothing is left
	@SuppressWarnings("unchecked")
	void pump()
	{
		ShadowApplication shadowApp = shadowOf(app);
		for (int round = 0; round < 200; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowApp.getNextStartedService();
			if (intent == null) return;
			try
			{
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				Service service = service(type);
				service.onStartCommand(intent, 0, ++startId);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	// Pumps until the condition holds, for at most ten seconds
	boolean await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			pump();
			if (condition.getAsBoolean()) return true;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		return condition.getAsBoolean();
	}
}
