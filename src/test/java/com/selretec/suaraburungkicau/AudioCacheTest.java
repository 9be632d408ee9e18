/*
 * Runs AudioCacheService, FileDownloader and the screen under Robolectric against a local HTTP
 * server whose responses are generated from the request path. It then checks cache state, files on
 * disk and the local broadcasts that a receiver collects into a list. Paths containing "oops" get
 * an HTML page. Paths containing "slow" send part of their body and hold until the release latch
 * opens, so a test can act while a download is mid-way. tearDown opens that latch before stopping
 * the server, so a held response thread can end.
 */
package com.selretec.suaraburungkicau;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.selretec.suaraburungkicau.CacheItem.CacheItemStatus.*;

/**
 * The audio cache against tracks served by an HTTP server on 127.0.0.1: AudioCacheService's
 * intents, and the screen's binding and track actions.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Prefix of every action and extra name used here; names are built as X plus a suffix.
	 */
	private static final String X = "com.selretec.suaraburungkicau.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Tests that need the screen running replace this with Host.start() and then call listen()
	 * again.
	 */
	private Host host = new Host();
	/**
	 * Copy-on-write so the test can read the list while broadcasts are still being added.
	 */
	private final List<Intent> heard = new CopyOnWriteArrayList<Intent>();
	private final BroadcastReceiver ear = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			heard.add(intent);
		}
	};
	/**
	 * sent opens once a slow response has written its first part, and release lets the server send
	 * the rest. Each latch counts down only once, so only the first slow request of a test is
	 * held.
	 */
	private final CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
	private HttpServer server;
	private String one, two, oops, slow;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NetworkUtil.init(app);
		AudioCacheMap.setContext(app);
		for (String file : new String[] { "audio_cache.dat", "Audio415941_cache.dat", "t.dat", "a.dat", "b.dat" })
			AudioCacheService.registerCache(file, null);
		// Port 0 lets the system pick a free port, which is read back below to build the track
		// addresses.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With a cached pool, a slow response held on one thread does not stop other requests from
		// being served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = body(path);
			// The oops track is labelled text/html, so the download is refused and its error
			// message names that type.
			exchange.getResponseHeaders().set("Content-Type", path.contains("oops") ? "text/html; charset=utf-8" : "audio/mpeg");
			try (OutputStream out = exchange.getResponseBody())
			{
				// The full length is declared up front, so a client sees the total size before all
				// the bytes arrive.
				exchange.sendResponseHeaders(200, body.length);
				// A slow path sends 20000 of its 100000 bytes, counts down sent, waits up to 10
				// seconds for release, then sends the remaining 80000.
				int head = path.contains("slow") ? 20000 : body.length;
				out.write(body, 0, head);
				out.flush();
				if (head == body.length) return;
				sent.countDown();
				release.await(10, TimeUnit.SECONDS);
				out.write(body, head, body.length - head);
			}
			catch (Exception e)
			{
				// the client went away after a cancel
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		one = base + "/one.mp3";
		two = base + "/two.ogg";
		oops = base + "/oops.mp3";
		slow = base + "/slow.mp3";
		listen();
	}

	// Each new Host starts a new LocalBroadcastManager, so this follows every Host.start()
	private void listen()
	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
				"FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.PROGRESS" })
			filter.addAction(X + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(ear, filter);
	}

	@After
	public void tearDown()
	{
		// Opened first so that any slow response still waiting can finish; stop(0) then closes the
		// server without delay.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void downloadsTwoTracksRefusesHtmlSavesWhenTheLastEndsAndLoadsBack() throws Exception
	{
		AudioCacheService cache = host.service(AudioCacheService.class);
		AudioCacheService.registerCache("t.dat", new AudioCacheMap(null));
		cache.switchCache("t.dat", false);
		for (String uri : new String[] { one, two, oops })
			cache.onStartCommand(action("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri), 0, 1);
		host.pump();

		for (String uri : new String[] { one, two })
		{
			assertTrue(cache.isCached(uri));
			assertEquals(DOWNLOADED, cache.getCacheItem(uri).status);
			assertArrayEquals(body(uri), Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
			assertTrue(uris("AudioCache.broadcast.DOWNLOADED").contains(uri));
		}
		assertTrue(cache.getItemPath(two).endsWith(".ogg"));
		Intent progress = heard("FileDownloader.broadcast.PROGRESS").get(0);
		// one.mp3 is 40000 bytes and the server declares that length, so the first PROGRESS
		// broadcast carries it as the total.
		assertEquals(40000, progress.getLongExtra(X + "extra.TOTAL_BYTES", 0));
		assertEquals(ERROR, cache.getCacheItem(oops).status);
		assertFalse(cache.isCached(oops));
		assertFalse(new File(cache.getItemPath(oops)).exists());
		assertTrue(heard("FileDownloader.broadcast.ERROR").get(0).getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
		// saved once the last download ended; ONLY_IF_CHANGED then finds nothing to save
		assertTrue(app.getFileStreamPath("t.dat").exists());
		cache.onStartCommand(action("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 2);
		// No service start here shows that the conditional save was skipped, because the save at
		// the end of the downloads left nothing changed.
		assertNull(shadowOf(app).getNextStartedService());

		String path = cache.getItemPath(one);
		// Changing the value gives the unconditional save something new to write, so the reload
		// below can show that 1234 survived.
		cache.setItemValue(one, 1234);
		cache.onStartCommand(action("SAVE_CACHE"), 0, 3);
		host.pump();
		// a fresh empty map for the same file, which LOAD_CACHE fills from the saved one
		cache.closeCache("t.dat");
		AudioCacheService.registerCache("t.dat", new AudioCacheMap(null));
		cache.switchCache("t.dat", false);
		// The fresh map has no entry until LOAD_CACHE reads the saved file.
		assertFalse(cache.hasCacheEntry(one));
		cache.onStartCommand(action("LOAD_CACHE"), 0, 4);
		host.pump();
		CacheItem item = cache.getCacheItem(one);
		assertTrue(item.cached);
		assertEquals(DOWNLOADED, item.status);
		assertEquals(path, item.localPath);
		assertEquals(1234, item.value);
		// Entries in the error state are saved and restored as well, not only downloaded ones.
		assertEquals(ERROR, cache.getCacheItem(oops).status);
		// a load of a file that is not current, as the first after a start, makes it current
		cache.closeCache("t.dat");
		cache.onStartCommand(action("LOAD_CACHE").putExtra(X + "extra.FILENAME", "t.dat"), 0, 5);
		host.pump();
		assertEquals("t.dat", cache.currentFile);
		assertEquals(1234, cache.getCacheItem(one).value);

		String path2 = cache.getItemPath(two);
		cache.onStartCommand(action("DELETE").putExtra(X + "extra.FROM_URI", two), 0, 6);
		// The test polls with await until the cached flag clears, rather than pumping once.
		assertTrue(host.await(() -> !cache.isCached(two)));
		assertFalse(new File(path2).exists());
		assertTrue(uris("AudioCache.broadcast.DELETED").contains(two));
		// a change made while a save runs is still unsaved once it ends
		cache.onStartCommand(action("SAVE_CACHE"), 0, 7);
		// The 2 ms pause lets the save start before the DELETE below changes the map.
		Thread.sleep(2);
		new File(path).delete();
		cache.onStartCommand(action("DELETE").putExtra(X + "extra.FROM_URI", one), 0, 8);
		host.pump();
		assertFalse(cache.isCached(one));
		cache.onStartCommand(action("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 9);
		// A started service here shows that ONLY_IF_CHANGED still counted the deletion as unsaved.
		assertNotNull(shadowOf(app).getNextStartedService());

		// OVERWRITE false leaves a file that is there alone
		Files.write(new File(path).toPath(), new byte[] { 7 });
		// No OVERWRITE extra is given, so the one-byte file written just before keeps its length
		// instead of taking the 40000-byte body.
		host.service(FileDownloader.class).onHandleIntent(new Intent(app, FileDownloader.class)
				.putExtra(X + "extra.FROM_URI", one).putExtra(X + "extra.TO_PATH", path));
		assertEquals(1, new File(path).length());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception
	{
		AudioCacheService cache = host.service(AudioCacheService.class);
		AudioCacheService.registerCache("a.dat", new AudioCacheMap(null));
		AudioCacheService.registerCache("b.dat", new AudioCacheMap(null));
		cache.switchCache("a.dat", false);
		// The download is queued while a.dat is current. After the switch to b.dat, its result
		// must go into a.dat's saved file and not into the live map.
		cache.download(one);
		// the screen's switch of cache files while the download is queued
		cache.saveCache("a.dat");
		cache.closeCache("a.dat");
		cache.switchCache("b.dat", false);
		host.pump();

		// b.dat is current, so the live map lacks the track while the saved a.dat has it.
		assertFalse(cache.isCached(one));
		assertTrue(AudioCacheMap.load(app, "a.dat").isCached(one));
		assertTrue(uris("AudioCache.broadcast.DOWNLOADED").contains(one));
		// No pending entry is left behind for the finished download.
		assertFalse(cache.isDownloadPending(one));
	}

	@Test
	public void screenBindsMergesItsOwnCacheSyncsFlagsAndUnbinds() throws Exception
	{
		File dir = new File(app.getExternalFilesDir(null), "tracks");
		dir.mkdirs();
		// kicau_1 has a file and its flag set, kicau_2 has the flag but no file, and kicau_3 has a
		// file and DOWNLOADED status but no flag. The sync later sets the third's flag and clears
		// the second's.
		File have = new File(dir, "1.wav"), gone = new File(dir, "2.wav"), also = new File(dir, "3.wav");
		Files.write(have.toPath(), new byte[] { 1 });
		Files.write(also.toPath(), new byte[] { 3 });
		AudioCacheMap shared = new AudioCacheMap(null);
		shared.setPath("kicau_1.wav", have.getPath());
		shared.setFlag("kicau_1.wav", true);
		shared.setPath("kicau_2.wav", gone.getPath());
		shared.setFlag("kicau_2.wav", true);
		shared.setPath("kicau_3.wav", also.getPath());
		shared.setStatus("kicau_3.wav", DOWNLOADED);
		AudioCacheService.registerCache("audio_cache.dat", shared);
		AudioCacheMap own = new AudioCacheMap(null);
		own.setPath(one, have.getPath());
		own.setFlag(one, true);
		// The screen's own cache file holds one track, which the start-up merges into the shared
		// cache.
		own.save(app, "Audio415941_cache.dat");

		host = Host.start();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The await polls until the screen's own file is gone and its track shows in the shared
		// cache.
		assertTrue(host.await(() -> !app.getFileStreamPath("Audio415941_cache.dat").exists() && cache.isCached(one)));
		assertEquals("audio_cache.dat", cache.currentFile);
		assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio415941_cache.dat"));
		// Two bindings exist while the screen runs, and none once it stops.
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		host.controller.stop();
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());

		// back on the screen, with its list loaded by now: bound again, and CacheSyncTask brings
		// the flags in line with the files
		host.controller.restart();
		assertTrue(host.await(() -> cache.isCached("kicau_3.wav") && !cache.isCached("kicau_2.wav")));
		assertTrue(cache.isCached("kicau_1.wav"));
		assertTrue(cache.isCached(one));
	}

	@Test
	public void trackActionsDownloadAndPlayDownloadCancelAndDelete() throws Exception
	{
		host = Host.start();
		listen();
		AudioCacheService cache = host.service(AudioCacheService.class);
		AudioService player = host.service(AudioService.class);
		assertTrue(host.await(() -> "audio_cache.dat".equals(cache.currentFile) && player.getPlaylist() != null));
		// first is the position of the one track; the slow track follows it.
		int first = add(player.getPlaylist(), one, slow);
		// Robolectric's MediaPlayer needs media info for a data source before it can prepare it: a
		// duration of 1000 ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(one), new ShadowMediaPlayer.MediaInfo(1000, 0));

		// Context menu group 11 downloads the track and plays it.
		select(11, first);
		assertTrue(host.await(() -> cache.isCached(one) && player.getCurrentItem() != null
				&& one.equals(player.getCurrentItem().uri)));
		assertArrayEquals(body(one), Files.readAllBytes(new File(cache.getItemPath(one)).toPath()));

		// 12 queues the slow track and 13 cancels it: the running download stops, a queued one is dropped
		select(12, first + 1);
		assertEquals(QUEUED, cache.getCacheItem(slow).status);
		select(13, first + 1);
		// The DOWNLOAD and CANCEL intents that the screen started are taken off in order and run
		// by hand on a FileDownloader.
		Intent download = shadowOf(app).getNextStartedService(), cancel = shadowOf(app).getNextStartedService();
		assertEquals(X + "FileDownloader.action.CANCEL", cancel.getAction());
		FileDownloader downloader = host.service(FileDownloader.class);
		// onHandleIntent runs on its own thread, so the test can wait on sent and deliver CANCEL
		// while the body is held.
		Thread running = new Thread(() -> downloader.onHandleIntent(download));
		running.start();
		assertTrue(sent.await(10, TimeUnit.SECONDS));
		downloader.onStartCommand(cancel, 0, 100);
		release.countDown();
		running.join(10000);
		// Run again after the cancel, the same intent produces the second CANCELLED broadcast
		// counted below.
		downloader.onHandleIntent(download);
		host.pump();
		assertEquals(2, heard("FileDownloader.broadcast.CANCELLED").size());
		assertEquals(CANCELLED, cache.getCacheItem(slow).status);
		assertFalse(new File(cache.getItemPath(slow)).exists());
		assertFalse(new File(cache.getItemPath(slow) + ".part").exists());

		String path = cache.getItemPath(one);
		// Group 19 deletes the track's cached file.
		select(19, first);
		assertTrue(host.await(() -> !cache.isCached(one) && !new File(path).exists()));
		assertTrue(uris("AudioCache.broadcast.DELETED").contains(one));
	}

	@Test
	public void downloadOfACachedTrackHoldsNoForegroundSoTheNextDownloadIsSaved() throws Exception
	{
		host = Host.start();
		listen();
		AudioCacheService cache = host.service(AudioCacheService.class);
		AudioService player = host.service(AudioService.class);
		assertTrue(host.await(() -> "audio_cache.dat".equals(cache.currentFile) && player.getPlaylist() != null));
		int first = add(player.getPlaylist(), one, two);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(one), new ShadowMediaPlayer.MediaInfo(1000, 0));
		select(11, first);
		assertTrue(host.await(() -> cache.isCached(one) && player.getCurrentItem() != null));

		// already in the cache: nothing is downloaded, and the service leaves the foreground
		select(11, first);
		host.pump();
		assertTrue(shadowOf(cache).isForegroundStopped());
		select(12, first + 1);
		assertTrue(host.await(() -> cache.isCached(two)));
		// Reading the saved file, not only the live map, shows that the second download was
		// written out.
		assertEquals(DOWNLOADED, AudioCacheMap.load(app, "audio_cache.dat").getItem(two).status);
		assertTrue(shadowOf(cache).isForegroundStopped());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// No download notification remains up after both actions.
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void startedCacheServiceRecordsADownloadThatRunsWhileTheScreenStopsAndPlaysIt() throws Exception
	{
		host = Host.start();
		AudioCacheService cache = host.service(AudioCacheService.class);
		AudioService player = host.service(AudioService.class);
		assertTrue(host.await(() -> "audio_cache.dat".equals(cache.currentFile) && player.getPlaylist() != null));
		int position = add(player.getPlaylist(), slow);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow), new ShadowMediaPlayer.MediaInfo(1000, 0));

		select(11, position);
		// The DOWNLOAD intent started for the slow track, which the test runs by hand on a thread.
		Intent download = shadowOf(app).getNextStartedService();
		FileDownloader downloader = host.service(FileDownloader.class);
		Thread running = new Thread(() -> downloader.onHandleIntent(download));
		running.start();
		assertTrue(sent.await(10, TimeUnit.SECONDS));
		// The screen goes through pause, stop and restart while the slow body is held.
		host.controller.pause().stop().restart();
		// Robolectric records the binding as a started intent too, so a started service shows twice
		int starts = 0;
		for (Intent intent : shadowOf(app).getAllStartedServices())
			if ((X + "AudioCache.action.START").equals(intent.getAction())) starts++;
		assertEquals(2, starts);
		release.countDown();
		running.join(10000);
		// After release, the finished download is recorded and the track plays, even though the
		// screen stopped while the download ran.
		assertTrue(host.await(() -> player.getCurrentItem() != null && slow.equals(player.getCurrentItem().uri)));
		assertEquals(DOWNLOADED, AudioCacheMap.load(app, "audio_cache.dat").getItem(slow).status);
	}

	// Adds online tracks to the list; returns the position of the first
	private static int add(Playlist playlist, String... uris)
	{
		int first = playlist.size();
		for (String uri : uris)
		{
			AudioItem.Builder builder = new AudioItem.Builder();
			builder.uri = uri;
			builder.title = uri;
			// The URL type makes these online tracks; each one's title is its address.
			builder.type = AudioItem.Type.URL;
			playlist.items.add(builder.build());
		}
		return first;
	}

	private void select(int group, int position)
	{
		// The item id carries the track position and the group id carries the action.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		// A true return means the screen handled the action.
		assertTrue(host.activity.onContextItemSelected(item));
	}

	private Intent action(String name)
	{
		// An explicit intent to AudioCacheService, with the action name under the
		// AudioCache.action prefix.
		return new Intent(X + "AudioCache.action." + name, null, app, AudioCacheService.class);
	}

	private List<Intent> heard(String action)
	{
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : heard)
			if (intent.getAction().equals(X + action)) found.add(intent);
		return found;
	}

	private List<String> uris(String action)
	{
		List<String> found = new ArrayList<String>();
		for (Intent intent : heard(action))
			found.add(intent.getStringExtra(X + "extra.FROM_URI"));
		return found;
	}

	private static byte[] body(String path)
	{
		if (path.contains("oops")) return "<html><body>Not found</body></html>".getBytes();
		// slow gets 100000 bytes, one gets 40000, and any other path gets 30000, so a held slow
		// response has sent a fifth of its body.
		byte[] body = new byte[path.contains("slow") ? 100000 : path.contains("one") ? 40000 : 30000];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) (i * 31 + body.length);
		return body;
	}
}
