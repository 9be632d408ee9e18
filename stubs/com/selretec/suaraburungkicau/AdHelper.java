/*
 * Stand-in for the ad service: it shows no ad. loadBanner leaves the ad layout empty and hides
 * it; reload does the same again for the last layout given.
 */
package com.selretec.suaraburungkicau;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public final class AdHelper
{
	private static WeakReference<LinearLayout> lastLayout;

	private AdHelper()
	{
	}

	public static void loadBanner(Activity activity, LinearLayout adLayout)
	{
		if (adLayout == null) return;
		lastLayout = new WeakReference<LinearLayout>(adLayout);
		adLayout.removeAllViews();
		adLayout.setVisibility(View.GONE);
	}

	public static void reload()
	{
		LinearLayout adLayout = lastLayout != null ? lastLayout.get() : null;
		if (adLayout != null)
		{
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}
}
