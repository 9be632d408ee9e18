/*
 * Tests the audio service under Robolectric by calling its onStartCommand directly and checking
 * both its getters and the local broadcasts it sends. setUp makes every media source report a
 * one-second length and registers a receiver that logs each broadcast in `received`. It then
 * creates the service and builds a three-track playlist from resource arrays. Tests hand that
 * playlist to the service, issue commands through `command` and read the log back through `sent`.
 * The last test goes through Host instead, which launches the screen and clicks a track.
 */
package com.selretec.suaraburungkicau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * The three prefixes are joined to short names to form the full command actions, broadcast
	 * actions and extra keys; for example, A + "PLAY" is the play command.
	 */
	private static final String A = "com.selretec.suaraburungkicau.audio.action.";
	private static final String B = "com.selretec.suaraburungkicau.broadcast.";
	private static final String X = "com.selretec.suaraburungkicau.extra.";
	private static final int LENGTH = 1000; // every playable source lasts one second

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast the receiver gets, in arrival order; tests clear it when only later
	 * broadcasts matter.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};
	/**
	 * The service is neither started nor bound, so commands reach it only through the
	 * onStartCommand calls made here.
	 */
	private AudioService service;
	private Playlist playlist;
	private int startId;

	@Before
	public void setUp()
	{
		// Any source the player is given plays for a second; failing ones are registered as such
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
		for (String action : new String[] { "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(B + action);
		// An intent that carries no categories still matches a filter that lists some, so this
		// category does not narrow what is logged.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		// The screen's default playlist: the bundled tracks of the resource arrays
		Resources res = app.getResources();
		// The tests rely on index 0 showing "Murai Batu", index 1 "Kenari" and index 2 "Lovebird".
		playlist = new Playlist.PlaylistExpander(Audio415941.class.getName(), "Audio415941/playlist_843866_750743_415941")
				.expand(res.getStringArray(R.array.Audio415941_track_files), res.getStringArray(R.array.Audio415941_track_titles),
						res.getStringArray(R.array.Audio415941_track_descriptions), res.getStringArray(R.array.Audio415941_track_types))
				.build();
	}

	@After
	public void tearDown()
	{
		// The broadcast manager is one instance per process, so a receiver left registered would
		// keep logging in later tests.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * The index is -1 for commands that pick no track; idling afterwards lets posted work such as
	 * preparation and broadcasts run before the test asserts.
	 */
	private void command(String action, int index)
	{
		service.onStartCommand(new Intent(A + action).putExtra(X + "TRACK_INDEX", index), 0, ++startId);
		idle();
	}

	private static void idle()
	{
		// Runs the tasks already due on the main looper without moving the clock, so a pending
		// track end stays pending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the clock to the end of the track in the player
	private static void playToEnd()
	{
		// 1000 + 10 = 1010 ms puts the clock just past the track's length, so the player's
		// completion is delivered and handled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 10));
	}

	/**
	 * Gives the chosen extra of each logged broadcast with the given action, in order; a missing
	 * extra becomes "null", so passing "" only counts those broadcasts.
	 */
	private List<String> sent(String action, String extra)
	{
		List<String> values = new ArrayList<String>();
		for (Intent intent : received)
			if ((B + action).equals(intent.getAction())) values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(X + extra) : null));
		return values;
	}

	/**
	 * Playing track 1 must pass from Preparing to Playing, copy the state into the playlist and
	 * take the one-second duration from the player.
	 */
	@Test
	public void playsABundledTrackAndTellsTheScreen()
	{
		service.setPlaylist(playlist);
		command("PLAY", 1);

		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(AudioService.State.Playing, playlist.playerState);
		assertEquals(LENGTH, service.getDuration());
		assertEquals("Kenari", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
		assertEquals("[Kenari]", sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
		assertEquals(1, sent("TRACK_CHANGED", "").size());
		assertTrue(sent("ERROR", "ERROR_MESSAGE").isEmpty());
	}

	@Test
	public void pauseKeepsThePlaceThatPlayResumesAndStopEndsIt()
	{
		service.setPlaylist(playlist);
		command("PLAY", 0);
		service.seekTo(600);
		command("PAUSE", -1);
		assertTrue(service.isPaused());
		assertEquals("[600]", sent("POSITION_CHANGED", "SEEK_POSITION").toString());

		// With the log cleared, a lone Playing and no Preparing on resume shows that the source
		// was not loaded again.
		received.clear();
		command("PLAY", 0);
		assertTrue(service.isPlaying());
		assertEquals("[Playing]", sent("STATE_CHANGED", "STATE").toString()); // not loaded again
		assertTrue(service.getCurrentPosition() >= 600);

		command("STOP", -1);
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void nextAndPreviousWrapAroundTheList()
	{
		service.setPlaylist(playlist);
		// From the last of three tracks, NEXT wraps to index 0 and PREVIOUS wraps back to index 2.
		command("PLAY", 2);
		command("NEXT", -1);
		assertEquals("Murai Batu", service.getNowPlayingText());
		command("PREVIOUS", -1);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackEndFollowsTheRepeatAndShuffleModes()
	{
		service.setPlaylist(playlist);
		// With repeat off, the end of the last track stops playback and leaves the index on that
		// track.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		command("PLAY", 2);
		playToEnd();
		assertTrue(service.isStopped());
		assertEquals(2, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command("PLAY", 1);
		playToEnd();
		assertTrue(service.isPlaying());
		assertEquals(1, playlist.getCurrentIndex());
		// Two PLAY commands and two track ends have by now produced three track-change broadcasts.
		assertEquals(3, sent("TRACK_CHANGED", "").size());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command("PLAY", 2);
		playToEnd();
		assertEquals("Murai Batu", service.getNowPlayingText());

		// Shuffled: the order is followed, and after a pass over all three tracks it is drawn anew
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		List<Integer> order = playlist.shuffleOrder;
		command("PLAY", order.get(0));
		// The service's place in the order is set to match the track just started from position 0.
		service.shuffleIndex = 0;
		playToEnd();
		assertEquals(order.get(1).intValue(), playlist.getCurrentIndex());
		playToEnd();
		// The three ends go through positions 1 and 2 and then past the end of the order; the
		// index is then the old order's first entry, a new order list exists and the place is 0
		// again.
		playToEnd();
		assertEquals(order.get(0).intValue(), playlist.getCurrentIndex());
		assertNotSame(order, playlist.shuffleOrder);
		assertEquals(0, service.shuffleIndex);
	}

	@Test
	public void aTrackThatCannotBePlayedSendsAnError() throws Exception
	{
		String address = "http://127.0.0.1:9/gone.mp3";
		// The shadow player raises this exception when it is handed that source, instead of the
		// one-second length the other sources get.
		ShadowMediaPlayer.addException(DataSource.toDataSource(address), new IOException("connection refused"));
		AudioItem.Builder online = new AudioItem.Builder();
		online.uri = address;
		online.type = AudioItem.Type.URL;
		// Appended after the three bundled tracks, this item takes index 3.
		playlist.items.add(online.build());
		service.setPlaylist(playlist);
		command("PLAY", 3);

		assertTrue(service.isStopped());
		assertEquals("[Unable to play " + address + ": connection refused]", sent("ERROR", "ERROR_MESSAGE").toString());
	}

	@Test
	public void aPlayForAnotherPlaylistWaitsForTheManagerToLoadIt() throws Exception
	{
		// The playlist as the screen saved it
		DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio415941_playlist.json", 0));
		new Playlist.PlaylistFile(playlist).write(out);
		out.close();

		// The autoplay PendingIntent of a download (group 11), as the cache service sends it
		Intent play = new Intent(A + "PLAY", null, app, AudioService.class);
		play.putExtra(X + "TRACK_INDEX", 2);
		play.putExtra(X + "PLAYLIST_ID", playlist.id);
		play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
				Audio415941_PlaylistManager.createLoadIntent(app, "Audio415941_playlist.json"), 0));
		service.onStartCommand(play, 0, ++startId);
		assertTrue(service.isStopped());
		assertNull(service.getPlaylist());

		// The PLAY's PendingIntent started the manager; its load intent is taken from the queue
		// and handled directly, and idling then delivers the playlist so that track 2 plays.
		Intent load = shadowOf(app).getNextStartedService();
		Audio415941_PlaylistManager manager = Robolectric.buildService(Audio415941_PlaylistManager.class).create().get();
		manager.onHandleIntent(load);
		idle();

		assertTrue(service.isPlaying());
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals("Lovebird", service.getNowPlayingText());

		// A track that the screen picks meanwhile is not replaced once the load ends
		service.onStartCommand(play.putExtra(X + "PLAYLIST_ID", "another").putExtra(X + "TRACK_INDEX", 0), 0, ++startId);
		// The restoring flag is cleared before the load for "another" is announced, and the track
		// already playing is kept.
		service.setRestoring(false);
		playlist.id = "another";
		AudioService.onPlaylistLoaded(playlist);
		idle();
		assertEquals("Lovebird", service.getNowPlayingText());
	}

	@Test
	public void aTrackTappedOnTheScreenPlaysInThePlayerBar()
	{
		Host host = Host.start();
		Audio415941 screen = host.activity;
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Host keeps pumping until all three rows are laid out; clicking row 1 then plays Kenari
		// through the bound service.
		assertTrue(host.await(() -> list.getChildCount() == 3));
		list.getChildAt(1).performClick();

		assertTrue(host.await(() -> host.service(AudioService.class).isPlaying()));
		assertEquals("Kenari", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// The 1000 ms length shows as 0:01.
		assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		host.controller.pause().stop().destroy(); // its receivers leave the shared broadcast manager
	}
}
