package com.selretec.suaraburungkicau;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Picks the app name put into shared texts. Each region is a language (share_regions) with its
 * own app name (share_app_names, same order).
 */
public final class ShareTextHelper
{
	private ShareTextHelper()
	{
	}

	/**
	 * The region of the device's language, or 0 (the first region) when the language has none.
	 */
	public static int getDefaultIndex(Context context)
	{
		Resources resources = context.getResources();
		String language = resources.getConfiguration().locale.getLanguage();
		String[] regions = resources.getStringArray(R.array.share_regions);
		for (int i = 0; i < regions.length; i++)
		{
			// new Locale(...) maps old and new codes (e.g. "id" and "in") the same way as the device's locale.
			if (new Locale(regions[i]).getLanguage().equals(language)) return i;
		}
		return 0;
	}

	/**
	 * The app name for the region, or the app_name string when the region is not known.
	 */
	public static String getAppName(Context context, int region)
	{
		String[] names = context.getResources().getStringArray(R.array.share_app_names);
		if (region >= 0 && region < names.length) return names[region];
		return context.getString(R.string.app_name);
	}
}
