package com.selretec.suaraburungkicau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	private static MenuItem menuItem(Host host, int id)
	{
		host.activity.invalidateOptionsMenu();
		host.pump();
		return ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private static String shared(Host host)
	{
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void optionsMenuSharesAppOrSelectedTrackAndTellsOfNoCurrentTrack()
	{
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Host host = Host.start();
		assertFalse(menuItem(host, R.id.refresh) != null);

		host.activity.onOptionsItemSelected(menuItem(host, R.id.share));
		assertEquals(app.getString(R.string.listening_to, ShareTextHelper.getAppName(app, ShareTextHelper.getDefaultIndex(app))),
				shared(host));

		RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
		Playlist playlist = ((PlaylistAdapter) list.getAdapter()).data;
		playlist.setCurrentIndex(1);
		host.activity.onOptionsItemSelected(menuItem(host, R.id.share));
		assertEquals(app.getString(R.string.listening_to, playlist.getItem(1).title), shared(host));

		host.activity.onOptionsItemSelected(menuItem(host, R.id.goto_current_track));
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
