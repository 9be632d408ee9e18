/*
 * Tests the playlist model, the playlist manager service and the screen that uses them. Screen
 * tests start the app through Host and read the shown playlist from the list's adapter. Within a
 * test, state passes from one Host start to the next through the saved playlist file and shared
 * preferences. The manager is driven directly through its intent handlers. Model tests build small
 * playlists with the `playlist` helper and check skipping rules and a write-and-load round trip of
 * the file.
 */
package com.selretec.suaraburungkicau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static final String FILE = "Audio415941_playlist.json";
	private final Context app = RuntimeEnvironment.getApplication();

	private static Playlist shownPlaylist(Host host)
	{
		RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
		// Null until the screen has set an adapter on the list.
		return list.getAdapter() == null ? null : ((PlaylistAdapter) list.getAdapter()).data;
	}

	private static String text(Host host, int id)
	{
		return ((TextView) host.activity.findViewById(id)).getText().toString();
	}

	private void goOffline()
	{
		// With no active network info, the connectivity manager reports the device as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void offlineStartShowsDefaultPlaylistPlayerBarAndSavedModes()
	{
		goOffline();
		// A repeat mode saved in preferences must reach both the shown playlist and the repeat
		// button's icon.
		app.getSharedPreferences("com.selretec.suaraburungkicau.AudioActivity", 0).edit()
				.putString("REPEAT_MODE", "ONE_TRACK").commit();
		Host host = Host.start();

		String[] titles = app.getResources().getStringArray(R.array.Audio415941_track_titles);
		RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getChildCount());
		assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(R.id.track_row_title)).getText().toString());
		assertEquals(app.getString(R.string.no_track), text(host, R.id.track_title));
		assertEquals("0:00", text(host, R.id.time_current));
		assertEquals("0:00", text(host, R.id.time_total));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, shownPlaylist(host).repeatMode);
		ImageButton repeat = (ImageButton) host.activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// Started offline, the screen shows the bundled tracks and writes no playlist file.
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void onlineStartExpandsAndSavesThenLoadsFreshThenExpandsStaleFile()
	{
		Host first = Host.start();
		// Online, the first start builds the playlist from resources and saves it; the test waits
		// for the SAVED status.
		assertTrue(first.await(() -> Audio415941_PlaylistManager.getStatus(first.activity) == PlaylistStatus.SAVED));
		Playlist expanded = shownPlaylist(first);
		assertEquals(3, expanded.size());
		assertTrue(app.getFileStreamPath(FILE).exists());
		expanded.setCurrentIndex(2);
		first.controller.pause().stop();
		first.pump();

		Host second = Host.start();
		assertEquals(PlaylistStatus.SAVED, Audio415941_PlaylistManager.getStatus(second.activity));
		Playlist loaded = shownPlaylist(second);
		// The second start loads a new object whose items and folder are equal and whose index is
		// the 2 set before the first screen stopped.
		assertNotSame(expanded, loaded);
		assertEquals(expanded.items, loaded.items);
		assertEquals(expanded.folder, loaded.folder);
		assertEquals(2, loaded.getCurrentIndex());

		File file = app.getFileStreamPath(FILE);
		// Backdating the file by two days (2 × 86400000 ms) makes the third start build the list
		// again and rewrite the file, so its time falls within the last day.
		file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		Host third = Host.start();
		assertEquals(PlaylistStatus.SAVED, Audio415941_PlaylistManager.getStatus(third.activity));
		assertEquals(3, shownPlaylist(third).size());
		assertTrue(file.lastModified() > System.currentTimeMillis() - 86400000L);
	}

	@Test
	public void shuffleAndRepeatButtonsCycleAndAreKept()
	{
		goOffline();
		Host host = Host.start();
		ImageButton repeat = (ImageButton) host.activity.findViewById(R.id.indicator_repeat);
		String[] toasts = {app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
				app.getString(R.string.repeat_is_off)};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		// Three clicks step the repeat mode through ONE_TRACK, ALL_TRACKS and OFF, showing a toast
		// each time and updating both the playlist and the service.
		for (int i = 0; i < 3; i++)
		{
			repeat.performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], shownPlaylist(host).repeatMode);
			assertEquals(modes[i], host.service(AudioService.class).getRepeatMode());
		}
		host.activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		Playlist playlist = shownPlaylist(host);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(playlist.size(), playlist.shuffleOrder.size());

		// A fresh start shows the shuffle and repeat modes left by the clicks.
		Host again = Host.start();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shownPlaylist(again).shuffleMode);
		assertEquals(Playlist.RepeatMode.OFF, shownPlaylist(again).repeatMode);
	}

	@Test
	public void refreshShowsProgressUntilTheManagerAnswers()
	{
		Host host = Host.start();
		assertTrue(host.await(() -> shownPlaylist(host) != null));
		// Rebuilding the menu and pumping makes the toolbar's menu hold the refresh item.
		host.activity.invalidateOptionsMenu();
		host.pump();
		MenuItem refresh = ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(host.activity.onOptionsItemSelected(refresh));
		// The expanded action view is the progress shown until the manager answers; pumping lets
		// it answer and collapse it.
		assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
		host.pump();
		assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
		assertEquals(PlaylistStatus.SAVED, Audio415941_PlaylistManager.getStatus(host.activity));
	}

	@Test
	public void managerCancelSaveErrorAndBadFile() throws Exception
	{
		Audio415941_PlaylistManager manager = new Host().service(Audio415941_PlaylistManager.class);
		String prefix = Audio415941_PlaylistManager.getActionPrefix();
		// A CANCEL sent first leaves the current playlist the same object and the status other
		// than EXPANDED after the later EXPAND.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		Playlist metadata = new Playlist.PlaylistExpander("id", "folder").build();
		Audio415941_PlaylistManager.setCurrentPlaylist(metadata);
		manager.onHandleIntent(new Intent(prefix + "action.EXPAND")
				.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILES_RES_ID", R.array.Audio415941_track_files));
		assertSame(metadata, Audio415941_PlaylistManager.getCurrentPlaylist());
		assertNotEquals(PlaylistStatus.EXPANDED, Audio415941_PlaylistManager.getStatus(manager));

		// Saving with no current playlist ends in ERROR_SAVING.
		Audio415941_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(new Intent(prefix + "action.SAVE")
				.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILENAME", FILE));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio415941_PlaylistManager.getStatus(manager));
	}

	@Test
	public void corruptSavedFileIsExpandedAgainAndSavedGood() throws Exception
	{
		FileOutputStream out = app.openFileOutput(FILE, 0);
		// Bytes that are not valid JSON make the start build the list again and save a readable
		// file of three tracks.
		out.write("{not json".getBytes("UTF-8"));
		out.close();
		Host host = Host.start();
		assertTrue(host.await(() -> Audio415941_PlaylistManager.getStatus(host.activity) == PlaylistStatus.SAVED));
		assertEquals(3, shownPlaylist(host).size());
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		assertEquals(3, new Playlist(file, app).size());
	}

	@Test
	public void savedShuffleShufflesTheManagersListAndTheFileKeepsTheOrder() throws Exception
	{
		app.getSharedPreferences("com.selretec.suaraburungkicau.AudioActivity", 0).edit()
				.putString("PLAYLIST_MODE", "SHUFFLE").commit();
		// A 60-second length keeps tracks from ending while the test pumps.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Host host = Host.start();
		assertTrue(host.await(() -> Audio415941_PlaylistManager.getStatus(host.activity) == PlaylistStatus.SAVED));
		Playlist playlist = shownPlaylist(host);
		host.activity.findViewById(R.id.next).performClick();
		host.activity.findViewById(R.id.next).performClick();
		host.pump();
		assertEquals(3, playlist.shuffleOrder.size());
		// After two next clicks, the current track is the one at position 1 of the shuffle order.
		assertEquals((int) playlist.shuffleOrder.get(1), playlist.getCurrentIndex());
		host.controller.pause().stop();
		host.pump();
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		// Stopping the screen saves the file, and the order read back from it equals the one
		// shown.
		assertEquals(playlist.shuffleOrder, new Playlist(file, app).shuffleOrder);
	}

	/**
	 * Builds a playlist of `size` asset tracks whose file, title and description are all the same
	 * name; for example, size 3 gives t0.wav, t1.wav and t2.wav.
	 */
	private static Playlist playlist(int size, Playlist.RepeatMode repeat)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
		String[] names = new String[size], types = new String[size];
		for (int i = 0; i < size; i++)
		{
			names[i] = "t" + i + ".wav";
			types[i] = "ASSET";
		}
		expander.repeatMode = repeat;
		return expander.expand(names, names, names, types).build();
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle()
	{
		Playlist off = playlist(3, Playlist.RepeatMode.OFF);
		off.setCurrentIndex(2);
		// With repeat off, a completed last track returns -1 and keeps the index, a manual next
		// wraps to 0, and previous wraps from 0 back to 2.
		assertEquals(-1, off.next(Playlist.SkipReason.COMPLETED));
		assertEquals(2, off.getCurrentIndex());
		assertEquals(0, off.next(Playlist.SkipReason.MANUAL));
		assertEquals(2, off.previous());

		Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats only on completion; a manual next still moves on.
		assertEquals(1, one.next(Playlist.SkipReason.COMPLETED));
		assertEquals(2, one.next(Playlist.SkipReason.MANUAL));

		Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		assertEquals(0, all.next(Playlist.SkipReason.COMPLETED));

		all.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		all.shuffle();
		all.setCurrentIndex(all.shuffleOrder.get(0));
		// In shuffle mode, next and previous step through shuffleOrder and not the list order.
		assertEquals((int) all.shuffleOrder.get(1), all.next(Playlist.SkipReason.MANUAL));
		assertEquals((int) all.shuffleOrder.get(0), all.previous());
	}

	@Test
	public void savedFileGivesBackWhatWasWritten() throws Exception
	{
		Playlist original = playlist(4, Playlist.RepeatMode.ALL_TRACKS);
		original.shuffle();
		original.setCurrentIndex(3);
		DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0));
		new Playlist.PlaylistFile(original).write(out);
		out.close();
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		Playlist loaded = new Playlist(file, app);
		// getField finds only public fields, and each field name serves as the assertion message.
		for (String field : Arrays.asList("id", "title", "folder", "sourceUrl"))
			assertEquals(field, Playlist.class.getField(field).get(original), Playlist.class.getField(field).get(loaded));
		assertEquals(original.items, loaded.items);
		assertEquals(original.shuffleOrder, loaded.shuffleOrder);
		assertEquals(original.lastUpdated, loaded.lastUpdated);
		assertEquals(original.repeatMode, loaded.repeatMode);
		assertEquals(3, loaded.getCurrentIndex());
	}
}
