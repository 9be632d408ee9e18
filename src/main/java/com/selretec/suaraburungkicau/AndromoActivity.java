package com.selretec.suaraburungkicau;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view, makes the layout's Toolbar the action bar
 * (with Up when a parent screen is reachable), reports the toolbar's colours to the screen, and
 * asks the screen to load its ads once the window is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Colour passed when the toolbar gives none (no colour background, no title colour).
	 */
	protected static final int NO_COLOR = 0xffffffff;

	protected Toolbar toolbar;
	private boolean delayedAdLoadDone;

	/**
	 * Answers questions about the theme the app runs with.
	 */
	public static class ThemeHelper
	{
		/**
		 * Whether the context's theme belongs to the named theme family, read from the theme's
		 * theme_name attribute (case is ignored). A theme without the attribute matches no name.
		 */
		public boolean isTheme(Context context, String name)
		{
			TypedValue value = new TypedValue();
			if (!context.getTheme().resolveAttribute(R.attr.theme_name, value, true)) return false;
			CharSequence themeName = value.coerceToString();
			return themeName != null && name != null && themeName.toString().equalsIgnoreCase(name);
		}
	}

	// Members each screen supplies

	/**
	 * Calls setContentView with the screen's layout.
	 */
	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	/**
	 * Class names of the screens Up may lead to, in order of preference.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called once the toolbar is set up and the screen's onCreate has finished, with the toolbar's
	 * background colour and title colour (0xffffffff when the toolbar gives none).
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int titleTextColor);

	// Lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NetworkUtil.init(getApplicationContext());

		setContentView();

		if (isToolbarEnabled())
		{
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
				{
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && findParentClass() != null);
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Reported after the screen's onCreate, so the views the screen colours exist by now.
		if (toolbar != null)
		{
			onToolbarSwatchReady(getToolbarColor(toolbar), getTitleTextColor(toolbar));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!delayedAdLoadDone)
		{
			// Ads wait until the window has been laid out once.
			getWindow().getDecorView().post(new Runnable()
			{
				@Override
				public void run()
				{
					if (!delayedAdLoadDone && !isFinishing()) onDelayedAdLoad();
				}
			});
		}
	}

	/**
	 * Runs once, after the first resume, when the screen may load its ads. Screens call super.
	 */
	public void onDelayedAdLoad()
	{
		delayedAdLoadDone = true;
	}

	// Toolbar

	protected void setToolbarTitle(int titleResId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setTitle(titleResId);
		else setTitle(titleResId);
	}

	private static int getToolbarColor(Toolbar toolbar)
	{
		Drawable background = toolbar.getBackground();
		if (background instanceof ColorDrawable) return ((ColorDrawable) background).getColor();
		return NO_COLOR;
	}

	private static int getTitleTextColor(Toolbar toolbar)
	{
		TypedArray a = toolbar.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		try
		{
			return a.getColor(0, NO_COLOR);
		}
		finally
		{
			a.recycle();
		}
	}

	// Menu

	/**
	 * The screens return this from onCreateOptionsMenu once their items are inflated. With
	 * tintIcons, every item icon takes the toolbar's icon colour.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
	{
		if (tintIcons)
		{
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				int color = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
				for (int i = 0; i < menu.size(); i++)
				{
					Drawable icon = menu.getItem(i).getIcon();
					if (icon != null) icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Class<?> parent = findParentClass();
			if (parent != null)
			{
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first class named by getParentClassNamesArray that exists, or null.
	 */
	private Class<?> findParentClass()
	{
		String[] names = getParentClassNamesArray();
		if (names == null) return null;
		for (String name : names)
		{
			try
			{
				return Class.forName(name);
			}
			catch (ClassNotFoundException e)
			{
				// try the next name
			}
		}
		return null;
	}
}
