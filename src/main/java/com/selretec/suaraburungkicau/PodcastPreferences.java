package com.selretec.suaraburungkicau;

import android.content.Context;

/**
 * The user's playback settings, kept in the app's default shared preferences file
 * (package name + "_preferences", the file PreferenceManager uses).
 */
public final class PodcastPreferences
{
	/**
	 * Holds a PlayerType constant name.
	 */
	public static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences()
	{
	}

	/**
	 * The stored player type; STREAM when none is stored or the stored name is not a PlayerType.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		try
		{
			return PlayerType.valueOf(name);
		}
		catch (IllegalArgumentException e)
		{
			return PlayerType.STREAM;
		}
	}
}
