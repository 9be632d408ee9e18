/*
 * Robolectric tests of the Audio415941 screen's toolbar menu, player bar, track context actions
 * and restart, run against the AudioService it drives. The screen is started through Host and
 * polled with await; a MediaPlayer shadow reports 60 seconds for every source, which fixes the
 * durations, seek positions and time labels. Toolbar items are fetched only after the menu is
 * invalidated and pumped, so they reflect the current state, and shares are read back from the
 * next started activity.
 */
package com.selretec.suaraburungkicau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	private static MenuItem menuItem(Host host, int id)
	{
		// Rebuilding the toolbar menu first makes an item's presence reflect the current state;
		// findItem returns null when the item is not shown.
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
		// A null active network makes the screen offline, so the refresh item is left out.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Host host = Host.start();
		assertFalse(menuItem(host, R.id.refresh) != null);

		host.activity.onOptionsItemSelected(menuItem(host, R.id.share));
		// With no track chosen, the share text names the app.
		assertEquals(app.getString(R.string.listening_to, ShareTextHelper.getAppName(app, ShareTextHelper.getDefaultIndex(app))),
				shared(host));

		RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
		Playlist playlist = ((PlaylistAdapter) list.getAdapter()).data;
		// Once index 1 is current, the share text names that track instead.
		playlist.setCurrentIndex(1);
		host.activity.onOptionsItemSelected(menuItem(host, R.id.share));
		assertEquals(app.getString(R.string.listening_to, playlist.getItem(1).title), shared(host));

		host.activity.onOptionsItemSelected(menuItem(host, R.id.goto_current_track));
		// The index alone does not give this action a current track, so it still reports none.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	private Host playing(Intent extras)
	{
		// Every data source reports 60000 ms, so the total reads 1:00 and 30000 ms reads 0:30.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Host host = Host.start(extras);
		// Waits until all three track rows are laid out before any row is clicked.
		assertTrue(host.await(() -> ((RecyclerView) host.activity.findViewById(R.id.recycler)).getChildCount() == 3));
		return host;
	}

	private static String text(Host host, int id)
	{
		return ((TextView) host.activity.findViewById(id)).getText().toString();
	}

	private static void select(Host host, int group, int position)
	{
		// The screen reads the group as the action and the item id as the track position; for
		// example, select(host, 14, 2) plays position 2, "Lovebird".
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		assertTrue(host.activity.onContextItemSelected(item));
		host.pump();
	}

	@Test
	public void playerBarPlaysSkipsSeeksAndBlinksWhilePaused()
	{
		Host host = playing(null);
		AudioService service = host.service(AudioService.class);
		((RecyclerView) host.activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
		assertTrue(host.await(service::isPlaying));
		host.activity.findViewById(R.id.next).performClick();
		assertTrue(host.await(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1));
		assertEquals("Kenari", text(host, R.id.track_title));
		host.activity.findViewById(R.id.prev).performClick();
		assertTrue(host.await(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0));

		SeekBar seekBar = (SeekBar) host.activity.findViewById(R.id.seekbar);
		// fromUser is true, as for a drag by the user, so the service seeks to 30000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.pump();
		assertTrue(service.getCurrentPosition() >= 30000);
		assertEquals("0:30", text(host, R.id.time_current));

		host.activity.findViewById(R.id.pause).performClick();
		host.pump();
		assertTrue(service.isPaused());
		// After 600 ms while paused, the current time label has blinked to invisible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.time_current).getVisibility());
		host.activity.findViewById(R.id.play).performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.time_current).getVisibility());
		// Resuming keeps the position instead of starting over.
		assertTrue(service.getCurrentPosition() >= 30000);

		host.activity.onOptionsItemSelected(menuItem(host, R.id.share));
		assertEquals(app.getString(R.string.listening_to, "Murai Batu"), shared(host));
		host.activity.onOptionsItemSelected(menuItem(host, R.id.stop));
		host.pump();
		assertTrue(service.isStopped());
	}

	@Test
	public void trackActionsPlayPauseResetAndStopTheCurrentTrackOnly()
	{
		Host host = playing(null);
		AudioService service = host.service(AudioService.class);
		select(host, 14, 2);
		assertTrue(host.await(service::isPlaying));
		assertEquals("Lovebird", service.getNowPlayingText());
		// Group 16 on track 0, which is not playing, leaves playback alone; on the playing track 2
		// it pauses.
		select(host, 16, 0);
		assertTrue(service.isPlaying());
		select(host, 16, 2);
		assertTrue(service.isPaused());
		service.seekTo(20000);
		// Group 18 resets the paused track to 0 after the seek to 20000.
		select(host, 18, 2);
		assertEquals(0, service.getCurrentPosition());
		// Group 17 on track 1 does nothing, while on the current track 2 it stops the service.
		select(host, 17, 1);
		assertTrue(service.isPaused());
		select(host, 17, 2);
		assertTrue(service.isStopped());
	}

	@Test
	public void autoPlayTrackPlaysAndRotationKeepsThePlayerBar()
	{
		// AutoPlayTrack starts playing position 2 as soon as the screen opens.
		Host host = playing(new Intent().putExtra("AutoPlayTrack", 2));
		AudioService service = host.service(AudioService.class);
		assertTrue(host.await(service::isPlaying));
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		host.controller.recreate();
		// recreate makes a new activity instance, so host.activity has to be updated before any
		// lookup.
		host.activity = host.controller.get();
		host.pump();
		assertEquals("Lovebird", text(host, R.id.track_title));
		assertEquals("1:00", text(host, R.id.time_total));
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.pause).getVisibility());
	}
}
