/*
 * Robolectric tests drive the Audio415941 screen's track context menu and SetRingtoneService to
 * set the ringtone, notification and alarm sounds, and check each refusal path. Every test starts
 * the screen through Host and then registers a fresh local receiver that appends each ringtone-set
 * or error broadcast to results. Shadows control the write-settings app-op mode and the storage
 * permission, so each test picks which dialogs and requests the screen must go through. A loopback
 * HttpServer serves random bytes for online tracks, and the assertions read back each type's
 * default URI and compare the bytes stored behind it.
 */
package com.selretec.suaraburungkicau;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static android.os.Environment.*;
import static com.selretec.suaraburungkicau.SetRingtoneService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/**
	 * Asset folder holding the bundled kicau_*.wav tracks; the screen passes this same value to
	 * the service as EXTRA_AUDIO_FOLDER.
	 */
	private static final String FOLDER = "Audio415941/playlist_843866_750743_415941";
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast received, in arrival order; tests note the size before an action and then
	 * read the entry at that index.
	 */
	private final List<Intent> results = new ArrayList<Intent>();

	@Before
	public void setUp()
	{
		// External storage must be mounted for the copy into MediaStore; one test switches it to
		// read-only to reach the refusal toast.
		ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
		listen();
	}

	// Each new Host starts a new LocalBroadcastManager, so this follows every Host.start()
	private void listen()
	{
		IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
		// Both outcome actions are accepted, so a failed run still adds an entry and a wait on the
		// list size always ends.
		filter.addAction(BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent);
			}
		}, filter);
	}

	@Test
	public void screenSetsABundledTrackAsEachSoundAndAnOnlineFileThroughTheMediaStore() throws IOException
	{
		// A seeded random body of 20000 bytes cannot equal the bundled wav, so the final byte
		// comparison shows which source was copied.
		final byte[] audio = new byte[20000];
		new Random(7).nextBytes(audio);
		HttpServer server = serve(audio);
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(STORAGE);
		try
		{
			// started(2) needs the three bundled tracks; the online item appended next becomes
			// position 3 in the service's playlist.
			Host host = started(2);
			AudioItem online = item("http://127.0.0.1:" + server.getAddress().getPort() + "/songs/murai.mp3", AudioItem.Type.URL);
			host.service(AudioService.class).getPlaylist().items.add(online);
			byte[] track = ByteStreams.toByteArray(app.getAssets().open(FOLDER + "/kicau_2.wav"));
			int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM, TYPE_NOTIFICATION};
			// Pass i uses menu group groups[i] on track positions[i] and expects the default for
			// types[i]: group 1 is the ringtone, 2 the notification and 3 the alarm, and the last
			// pass sets the online track as the notification, replacing the one from pass 1.
			int[] groups = {1, 2, 3, 2}, positions = {1, 1, 1, 3};
			for (int i = 0; i < 4; i++)
			{
				int before = results.size();
				assertTrue(host.activity.onContextItemSelected(menuItem(host.activity, groups[i], positions[i])));
				// Polls through Host.await until this click has produced a new broadcast.
				assertTrue(host.await(() -> results.size() > before));
				Intent result = results.get(before);
				assertEquals(BROADCAST_RINGTONE_SET, result.getAction());
				Uri uri = getActualDefaultRingtoneUri(app, types[i]);
				// The URI sent in the broadcast must be the one now stored as the system default
				// for that type.
				assertEquals(result.getStringExtra(EXTRA_RINGTONE_URI), uri.toString());
				assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
				// Passes 0 to 2 copied the bundled kicau_2.wav at position 1; pass 3 must hold the
				// downloaded bytes.
				assertArrayEquals(i < 3 ? track : audio, ByteStreams.toByteArray(app.getContentResolver().openInputStream(uri)));
			}
			// Each type keeps its own default
			assertNotEquals(getActualDefaultRingtoneUri(app, TYPE_RINGTONE), getActualDefaultRingtoneUri(app, TYPE_ALARM));
		}
		finally
		{
			// stop(0) closes at once and also runs when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void failedCopiesAreReportedAndLeaveNoRow() throws IOException
	{
		// The one-byte body is never read here, because each URL requested below misses
		// /songs/murai.mp3 and gets a 404.
		HttpServer server = serve(new byte[1]);
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/";
		try
		{
			// The extra "gone" segment makes the path differ from /songs/murai.mp3, so the
			// download fails; runService insists on exactly one broadcast, which here is the
			// error.
			assertEquals(BROADCAST_ERROR, runService(item(base + "gone/murai.mp3", AudioItem.Type.URL), TYPE_NOTIFICATION).getAction());
			// A file name that the asset folder lacks makes reading the asset fail instead.
			assertEquals(BROADCAST_ERROR, runService(item("missing.wav", AudioItem.Type.ASSET), TYPE_ALARM).getAction());
			assertNull(getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
			assertNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
			// Neither failure may leave a MediaStore row; a half-finished copy would make the
			// count non-zero.
			assertEquals(0, app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
		}
		finally
		{
			server.stop(0);
		}
	}

	// Serves the audio at /songs/murai.mp3 and answers 404 elsewhere
	private static HttpServer serve(final byte[] audio) throws IOException
	{
		// Port 0 lets the system choose a free port, which callers read back through
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/songs/murai.mp3");
			// A length of -1 tells HttpServer that no body follows the 404; a 200 sends the exact
			// byte count.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? audio.length : -1);
			if (found) exchange.getResponseBody().write(audio);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void notificationSoundAfterWriteSettingsAndStoragePermissions()
	{
		// Both permissions start refused, so the menu choice has to pass the write-settings dialog
		// and then the storage request.
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app).denyPermissions(STORAGE);
		Host host = started(2);
		Audio415941 screen = host.activity;

		// Group 2 on position 1 asks for the second track ("Kenari", checked below) as the
		// notification sound.
		assertTrue(screen.onContextItemSelected(menuItem(screen, 2, 1)));
		clickLatestDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		// The settings screen is opened for this package alone, through its package: data URI.
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals("package:com.selretec.suaraburungkicau", settings.intent.getDataString());
		// The mode changes before the result is delivered, as it would after the user granted the
		// setting there.
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

		// The storage request comes only after write settings is held, and it asks for that one
		// permission.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
		shadowOf(app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});

		Intent intent = shadowOf(app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(FOLDER, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
		assertEquals(TYPE_NOTIFICATION, intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
		assertEquals("Kenari", ((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM)).title);
		// Waits until the service has actually stored a notification default.
		assertTrue(host.await(() -> getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION) != null));

		// Both permissions held now: the alarm sound (menu group 3) is type 4 at once
		screen.onContextItemSelected(menuItem(screen, 3, 0));
		intent = shadowOf(app).getNextStartedService();
		assertEquals(TYPE_ALARM, intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
		assertEquals("Murai Batu", ((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM)).title);
	}

	@Test
	public void refusedPermissionsStartNothing()
	{
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app).denyPermissions(STORAGE);
		Audio415941 screen = started(2).activity;

		// Write settings: the dialog's cancel, then the settings screen left without granting
		screen.onContextItemSelected(menuItem(screen, 1, 0));
		// Cancelling the dialog must not open the settings screen.
		clickLatestDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		screen.onContextItemSelected(menuItem(screen, 1, 0));
		clickLatestDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
		// Coming back with RESULT_CANCELED while the mode is still errored must not go on to ask
		// for storage.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		// Storage: the rationale first, then the request, refused
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		// With the rationale flag set, the screen shows the file-save explanation dialog before it
		// requests the permission.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		screen.onContextItemSelected(menuItem(screen, 3, 2));
		clickLatestDialog(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		// A denied storage result starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void screenRefusesStreamsAndWithoutTelephonyOrStorage() throws IOException
	{
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(STORAGE);
		// The saved playlist, which the screen loads when online, holds a live stream as track 4
		Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio415941.class.getName(), FOLDER);
		// The arrays run in parallel as uris, titles, texts and types; the null titles and texts
		// leave those fields unset, and the STREAM entry becomes position 3.
		saved.expand(new String[]{"kicau_1.wav", "kicau_2.wav", "kicau_3.wav", "http://127.0.0.1:9/live"},
				new String[4], new String[4],
				new String[]{"ASSET", "ASSET", "ASSET", "STREAM"});
		// The screen loads this file at start, so it shows four tracks and started(3) waits for
		// the fourth.
		DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio415941_playlist.json", 0));
		new Playlist.PlaylistFile(saved.build()).write(out);
		out.close();
		Audio415941 screen = started(3).activity;
		screen.onContextItemSelected(menuItem(screen, 2, 3));
		// The notification choice on the stream is refused with a toast that names the sound type.
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());

		// The item is taken before the phone type changes, because afterwards the menu no longer
		// offers group 1; selecting the stale item must still be refused.
		MenuItem ringtone = menuItem(screen, 1, 0);
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(menuItem(screen, 1, 0));
		screen.onContextItemSelected(ringtone);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		// Read-only storage counts as no usable external storage.
		ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED_READ_ONLY);
		screen.onContextItemSelected(menuItem(screen, 2, 0));
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// None of the three refusals started the service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	private Intent runService(AudioItem track, int type)
	{
		// Carries the same three extras that the screen's own intent is checked for, so the
		// service can run without the screen.
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(EXTRA_AUDIO_ITEM, track)
				.putExtra(EXTRA_AUDIO_FOLDER, FOLDER).putExtra(EXTRA_RINGTONE_TYPE, type);
		int before = results.size();
		// onHandleIntent runs on the test thread and finishes before returning; idling the main
		// looper then delivers the queued local broadcast.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, results.size());
		return results.get(before);
	}

	// The screen once its playlist is in place, with no service intents left over
	private Host started(final int lastPosition)
	{
		final Host host = Host.start();
		listen();
		// A menu for lastPosition means the playlist holds at least lastPosition + 1 tracks;
		// clearing the started services drops any started during start-up, so later checks see
		// only the test's own.
		assertTrue(host.await(() -> menuItem(host.activity, 2, lastPosition) != null));
		shadowOf(app).clearStartedServices();
		return host;
	}

	private void setWriteSettings(int mode)
	{
		// Sets the app-op for this process's uid and package.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private static MenuItem menuItem(Audio415941 screen, int group, int position)
	{
		// A fresh menu on each call reflects the current phone type and playlist; the first item
		// in the group is returned, or null when the group is absent.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateTrackContextMenu(menu, position);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		return null;
	}

	private void clickLatestDialog(int messageId, int button)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checking the message first makes a wrong dialog fail here rather than clicking its
		// button; idling then runs the handlers posted by the click.
		assertEquals(app.getString(messageId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AudioItem item(String uri, AudioItem.Type type)
	{
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = uri;
		// The fixed title matches what the screen's intent is checked to carry for position 1.
		builder.title = "Kenari";
		builder.type = type;
		return builder.build();
	}

}
