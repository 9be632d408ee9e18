/*
 * Tests of the track info dialog, opened from the track context menu, for bundled, online and
 * stream tracks. Before each test, two ShoutcastServer instances start, a five-track playlist is
 * written to the file the screen loads at start, and the test waits until the adapter holds all
 * five tracks. trackInfo selects group 6 for a position and waits until an AlertDialog is showing
 * and pendingItem is cleared. Tags are supplied through ShadowMediaMetadataRetriever keyed by data
 * source; the stream tests check the status text, the servers' statusRequests counts and
 * lastBadStatusUrl, which keeps the stream whose status page gave no usable status.
 */
package com.selretec.suaraburungkicau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;

/**
 * Track info from the context menu, with a saved playlist of two bundled tracks, an online file
 * and two streams on SHOUTcast stand-ins (one without a status page).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private static final String FOLDER = "Audio415941/playlist_843866_750743_415941";
	/**
	 * Metadata is registered for this URL only in the failure test, so elsewhere its dialog shows
	 * just the title and description.
	 */
	private static final String FILE_URL = "http://127.0.0.1:9/kicau_online.mp3";
	private final Context app = RuntimeEnvironment.getApplication();
	private ShoutcastServer radio, plainServer;
	private Host host;

	@Before
	public void start() throws Exception
	{
		radio = new ShoutcastServer(new byte[] {1, 2, 3, 4}, "audio/mpeg");
		plainServer = new ShoutcastServer(new byte[] {1, 2, 3, 4}, "audio/mpeg");
		// This server has no status page, so asking it for status fails.
		plainServer.statusPage = false;
		// The five arrays run in parallel, and the index in each is the position that trackInfo
		// and openTrackInfo use.
		String[] uris = {"kicau_1.wav", "kicau_2.wav", FILE_URL, radio.streamUrl(), plainServer.streamUrl()};
		String[] titles = {"Murai Batu", "Kenari", "Online", "Radio", "Plain"};
		String[] texts = {"d0", "d1", "d2", "d3", "d4"};
		String[] types = {"ASSET", "ASSET", "URL", "STREAM", "STREAM"};
		Playlist playlist = new Playlist.PlaylistExpander(Audio415941.class.getName(), FOLDER)
				.expand(uris, titles, texts, types).build();
		DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio415941_playlist.json", 0));
		new Playlist.PlaylistFile(playlist).write(out);
		out.close();
		host = Host.start();
		RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
		assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5));
	}

	@After
	public void stop() throws Exception
	{
		radio.close();
		plainServer.close();
	}

	private void openTrackInfo(int position)
	{
		// Group 6 is track info, and the item id carries the track position.
		host.activity.onContextItemSelected(new RoboMenu(app).add(6, position, 0, "Track info"));
	}

	// Opens track info and waits for the track info dialog
	private Dialog trackInfo(int position)
	{
		openTrackInfo(position);
		// A cleared pendingItem shows that the lookup finished, so the dialog already holds its
		// final text.
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && host.activity.pendingItem == null));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden fields come back as null, so assertNull checks that a field was left out.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void bundledTrackShowsItsTagsAndKeepsThemOnRotation() throws Exception
	{
		// Asset descriptors become data sources named by their offset, so metadata keyed by
		// "asset@" plus kicau_1.wav's offset matches what the screen opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		long offset = app.getAssets().openFd(FOLDER + "/kicau_1.wav").getStartOffset();
		DataSource source = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pak Budi");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kicau Pagi");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		Dialog dialog = trackInfo(0);
		assertEquals("Murai Batu", text(dialog, R.id.title_text));
		assertEquals("Pak Budi", text(dialog, R.id.artist_text));
		assertEquals("Kicau Pagi", text(dialog, R.id.album_text));
		assertEquals("2019", text(dialog, R.id.year_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals("d0", text(dialog, R.id.description_text));

		// Rotation; Robolectric does not restore managed dialogs, so the test shows the dialog as Android would
		host.controller.recreate();
		host.activity = host.controller.get();
		host.pump();
		// The showing flag survives recreate; the test then shows dialog id 2, the track info
		// dialog, itself.
		assertTrue(host.activity.showingTrackInfo);
		host.activity.showDialog(2);
		Dialog restored = ShadowDialog.getLatestDialog();
		assertEquals("Pak Budi", text(restored, R.id.artist_text));
		assertEquals("2019", text(restored, R.id.year_text));
	}

	@Test
	public void fileWithoutReadableTagsShowsTitleAndDescription()
	{
		Dialog dialog = trackInfo(2);
		assertEquals("Online", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.year_text));
		assertEquals("d2", text(dialog, R.id.description_text));
	}

	@Test
	public void failedLookUpClosesProgressWithToast()
	{
		// Any lookup on FILE_URL now throws, so track 2's lookup fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE_URL), new IllegalArgumentException());
		openTrackInfo(2);
		String message = app.getString(R.string.unable_to_get_track_info);
		assertTrue(host.await(() -> message.equals(ShadowToast.getTextOfLatestToast())));
		// Robolectric's removeDialog forgets the dialog without dismissing it
		assertNull(shadowOf(host.activity).getDialogById(3));
		assertNull(shadowOf(host.activity).getDialogById(2));
	}

	@Test
	public void streamShowsServerStatusWithListeners() throws Exception
	{
		// The title contains a comma, and the dialog must show it whole.
		radio.songTitle = "Kenari, Pagi";
		// A raw connection registers as one listener; reading the first byte of the reply makes
		// sure the server has counted it before status is asked for.
		Socket player = new Socket("127.0.0.1", java.net.URI.create(radio.streamUrl()).getPort());
		player.getOutputStream().write("GET /; HTTP/1.0\r\nUser-Agent: player\r\n\r\n".getBytes("UTF-8"));
		InputStream in = player.getInputStream();
		assertEquals('I', in.read());

		Dialog dialog = trackInfo(3);
		// The dialog joins its lines with the platform line separator.
		String eol = System.getProperty("line.separator");
		assertEquals("Radio" + eol + eol + "Kenari, Pagi", text(dialog, R.id.title_text));
		assertEquals("Stream is online" + eol + "Listeners: 1 (1 unique)" + eol + "Peak listeners: 1" + eol
				+ "Maximum listeners: 32" + eol + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals("d3", text(dialog, R.id.description_text));
		// Exactly one status request was made, and a good status leaves no bad URL recorded.
		assertEquals(1, radio.statusRequests.get());
		assertNull(host.activity.lastBadStatusUrl);
		player.close();
	}

	@Test
	public void streamWithoutStatusIsRecordedAndNotAskedAgain()
	{
		// In both looks the status request count stays at 1, because the recorded lastBadStatusUrl
		// stops a second request.
		for (int look = 1; look <= 2; look++)
		{
			Dialog dialog = trackInfo(4);
			assertEquals("Plain", text(dialog, R.id.title_text));
			assertNull(text(dialog, R.id.shoutcast_text));
			assertEquals("d4", text(dialog, R.id.description_text));
			assertEquals(1, plainServer.statusRequests.get());
			assertEquals(plainServer.streamUrl(), host.activity.lastBadStatusUrl);
			dialog.cancel();
			host.pump();
		}
	}

	@Test
	public void streamAnsweringTheStatusPageWithEndlessAudioIsNoUsableStatus() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The endless writer holds its thread, so a cached pool lets other exchanges run alongside
		// it.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// A length of 0 sends a chunked body with no end, which the loop below keeps filling
			// until the client hangs up.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				while (true)
					out.write(new byte[1024]);
			}
			catch (IOException e)
			{
				// the client hung up
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
		Playlist.PlaylistExpander endless = new Playlist.PlaylistExpander("e", FOLDER)
				.expand(new String[] {url}, new String[] {"Endless"}, new String[] {"d5"}, new String[] {"STREAM"});
		// Appended straight into the service's playlist, the stream becomes position 5.
		host.service(AudioService.class).getPlaylist().items.addAll(endless.items);
		try
		{
			Dialog dialog = trackInfo(5);
			assertEquals("Endless", text(dialog, R.id.title_text));
			assertNull(text(dialog, R.id.shoutcast_text));
			assertEquals("d5", text(dialog, R.id.description_text));
			assertEquals(url, host.activity.lastBadStatusUrl);
			dialog.cancel();
			host.pump();
			// Robolectric prepares a managed dialog only when it first makes it, so the info itself is read
			trackInfo(2);
			// The info text read by the activity is checked, because the dialog itself is not
			// prepared again.
			assertEquals("Online", host.activity.infoTitle);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void unreachableStreamIsNotRecorded() throws Exception
	{
		// With the server closed the connection fails, and an unreachable stream is not recorded
		// as having a bad status page.
		radio.close();
		Dialog dialog = trackInfo(3);
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertEquals("d3", text(dialog, R.id.description_text));
		assertNull(host.activity.lastBadStatusUrl);
	}
}
