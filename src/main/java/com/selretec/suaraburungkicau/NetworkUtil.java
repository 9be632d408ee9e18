package com.selretec.suaraburungkicau;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network, from the ConnectivityManager. The no-argument forms
 * use the application context given to init (AndromoActivity.onCreate calls it); before init they
 * know no network and answer false.
 */
public final class NetworkUtil
{
	private static volatile Context appContext;

	private NetworkUtil()
	{
	}

	public static void init(Context context)
	{
		appContext = context.getApplicationContext();
	}

	/**
	 * Whether a network is connected or connecting.
	 */
	public static boolean isNetworkAvailable()
	{
		Context context = appContext;
		return context != null && isNetworkAvailable(context);
	}

	public static boolean isNetworkAvailable(Context context)
	{
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * Whether a network is connected and can carry data now.
	 */
	public static boolean isConnected()
	{
		Context context = appContext;
		if (context == null) return false;
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}
}
