package com.selretec.suaraburungkicau;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and theme references from themes.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource id that the context's theme gives the attribute, or 0 when it gives none.
	 */
	public static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		return value.resourceId;
	}

	/**
	 * The context's theme with the given theme (an overlay such as the toolbar theme) applied on
	 * top. The context's own theme is left as it is.
	 */
	public static Resources.Theme resolveTheme(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * The colour of icons in the theme: colorControlNormal, else the primary text colour, else
	 * white.
	 */
	public static int getIconColor(Resources.Theme theme)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[]{R.attr.colorControlNormal, android.R.attr.textColorPrimary});
		try
		{
			return a.getColor(0, a.getColor(1, Color.WHITE));
		}
		finally
		{
			a.recycle();
		}
	}

	/**
	 * The accent colour at the theme's disabled alpha (android:disabledAlpha, 0.5 when the theme
	 * gives none), for controls that are switched off.
	 */
	public static int getInactiveColor(Resources.Theme theme, int accentColor)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		float disabledAlpha;
		try
		{
			disabledAlpha = a.getFloat(0, 0.5f);
		}
		finally
		{
			a.recycle();
		}
		int alpha = Math.round(Color.alpha(accentColor) * disabledAlpha);
		return (accentColor & 0x00ffffff) | (alpha << 24);
	}

	/**
	 * The colour the context's theme gives the attribute, or 0 (transparent) when it gives none.
	 */
	public static int getAttrColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try
		{
			return a.getColor(0, 0);
		}
		finally
		{
			a.recycle();
		}
	}
}
