/*
 * Runs an audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView and
 * turns taps into start intents for a bound AudioService. Loading, expanding and saving run in
 * Audio415941_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * playlist field and a view refresh. onStart binds AudioService and AudioCacheService and
 * registers the receivers, and onStop saves the playlist and undoes both, so callbacks must allow
 * for null service fields. CacheSyncTask reconciles cache entries with files and player state, and
 * context-menu actions drive permission requests for setting sounds and background metadata
 * look-ups for a track-info dialog.
 */
package com.selretec.suaraburungkicau;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for the control buttons and for the playlist adapter's track
 * clicks and context menus; updatePlaylistView passes this three times to the PlaylistAdapter
 * constructor together with the playlist.
 */
public class Audio415941 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.OnTrackClickListener,
			PlaylistAdapter.OnTrackContextMenuListener
{

	// CONSTANTS

	private static final String PLAYER_STATE_PREF_NAME = "com.selretec.suaraburungkicau.AudioActivity";
	/**
	 * Keys in the PLAYER_STATE_PREF_NAME preferences file. The values are enum names written by
	 * setRepeatMode and setShuffleMode and parsed back with valueOf, so renaming a RepeatMode or
	 * ShuffleMode constant makes an already stored value fail to parse.
	 */
	private static final String REPEAT_MODE_SAVED = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_SAVED = "PLAYLIST_MODE";

	/**
	 * Ids for the managed dialogs. showDialog(DIALOG_RETRIEVING_METADATA) makes onPrepareDialog
	 * start a metadata look-up, and fetchTrackInfo later removes that dialog and shows
	 * DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_RETRIEVING_METADATA = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * resumes the pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Reported by getActivityTypeForAnalytics and used as the stem of buildEventName.
	 */
	private static final String EVENT_TYPE = "Audio";

	/**
	 * -1 means not chosen yet. onCreate replaces it with ShareTextHelper.getDefaultIndex, and both
	 * share paths pass it to ShareTextHelper.getAppName for the fallback share text.
	 */
	int shareRegion = -1;

	// HELPERS

	private static boolean enabledByDefault = true;

	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable asks it
	 * whether the current theme is the material one.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	@Override
	protected boolean isParentReachable()
	{
		// Up navigation to a parent is offered only under the material theme.
		return themeHelper.isTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return EVENT_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio415941_activity_title);
	}

	/**
	 * This always returns "audio_event": EVENT_TYPE lowercased, plus "_event".
	 */
	private static String buildEventName()
	{
		return EVENT_TYPE.toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// ACTIVITY DATA

	private int swatchColor;
	/**
	 * Both colours start as semi-opaque white and are replaced in applyToolbarColors, from the
	 * toolbar theme or from the colour given by onToolbarSwatchReady; inactiveColor is derived
	 * from accentColor there.
	 */
	private int accentColor = 0xdfffffff; // Color of the player controls
	private int inactiveColor = 0xdfffffff; // Color of the shuffle/repeat indicators when they are off
	/**
	 * Replaced wholesale by PlaylistManagerReceiver when a load or expansion finishes, and by the
	 * Service's own object in playerConnection when both hold the same playlist, so code must not
	 * keep an old reference across those events.
	 */
	private Playlist playlist; // Current playlist data
	private CacheServiceBinding cacheBinding;
	/**
	 * Set true only in onServiceConnected and false on disconnect or in onStop. audioService
	 * itself is not cleared on disconnect, so code that needs the Service checks audioService for
	 * null rather than this flag.
	 */
	private boolean serviceBound = false; // Whether we are bound to the AudioService
	protected RecyclerView recyclerView; // view displaying current playlist
	protected LinearLayoutManager layoutManager; // manages the RecyclerView
	/**
	 * Saved and restored through the instance state so the track info dialog is rebuilt after a
	 * configuration change; the OK button and the cancel listener of that dialog set it back to
	 * false.
	 */
	boolean showingTrackInfo; // Indicates whether the dialog displaying track info was shown before orientation change
	private PlayerType playerType = PlayerType.STREAM;

	// General broadcast support
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Created each time the cache Service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item. onCreate sets it for expandable
	 * playlists, and it survives recreation through the saved state.
	 */
	private boolean needRefresh; // indicates the Refresh action should be shown

	// TrackInfo-related variables
	MetadataTask metadataTask = null; // asynctask to load track metadata
	/**
	 * Non-null after recreation means a look-up was running, which onCreate counts as the dialog
	 * being shown; fetchTrackInfo and the cancel paths clear it.
	 */
	AudioItem pendingItem = null; // item we're getting metadata for
	/**
	 * Compared by isNewTrackInfo: a stream whose URL equals it skips the network query and shows
	 * an empty result straight away. volatile makes a write from any thread visible to the reads
	 * on the main thread.
	 */
	volatile String lastBadStatusUrl = null; // last stream URL whose metadata lacked the data we want
	/**
	 * Gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable; // indicates whether the playlist can be refreshed
	private boolean autoPlayPending; // indicates whether we are waiting for a playlist to load to do an autostart
	/**
	 * Held only while needRefresh is true; startRefreshProgress and stopRefreshProgress expand or
	 * collapse its action view, and it is null before the options menu is created.
	 */
	private MenuItem refreshMenuItem; // reference to the refresh menu item
	/**
	 * Lets a startRefreshProgress call made before the menu exists be replayed by
	 * onCreateOptionsMenu; it is also saved across recreation.
	 */
	private boolean progressWhenReady; // indicates whether the refresh action should be showing progress when it's ready

	// Used for automatically starting playback (e.g. from a notification)
	private int autoPlayTrack = -1;

	/**
	 * Set before bindService so that onStart does not bind a second time while the connection is
	 * still pending; onStop unbinds whenever it is set and then clears it.
	 */
	private boolean bindRequested = false; // Whether a bind to the AudioService was requested

	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The result is checked for null below before any playlist work.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlayerControls(); // update UI

			// If the Service already holds this playlist and is paused, the current time starts
			// blinking, as a Paused broadcast would have done.
			if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.State.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				// Three cases. An empty Service gets this activity's playlist. A matching Service
				// playlist replaces the activity's object, so both share one index and state. A
				// different Service playlist is left playing untouched.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.shuffleIndex = 0;
					audioService.setRestoring(false);
				}
				else
				{
					boolean matches = playlist.isSame(servicePlaylist);
					if (matches)
					{
						playlist = servicePlaylist;
						audioService.shuffleIndex = 0;
						audioService.setRestoring(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1
				// meaning none. A track named there wins over a pending autostart of track 0. Both
				// are cleared here so that a later reconnect does not restart playback.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Show the saved shuffle and repeat modes now that the Service is available
			updateModeButtons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag drops and audioService is kept, so playTrack sees serviceBound false
			// and binds again when it next runs.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheServiceBound; // Whether we are bound to the AudioCacheService
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Switches the Service to the shared cache file. With a cache object but no open file,
			// the file is opened with the second argument true. With another file open, that file
			// is saved and closed first and the switch passes false. With no cache object at all,
			// it also passes false. If the shared file is already current, nothing changes.
			AudioCacheService sharedCacheService = Audio415941.this.cacheService;
			String sharedCacheFile = "audio_cache.dat";
			if (sharedCacheFile.length() > 0)
			{
				if (sharedCacheService.cache != null)
				{
					if (!sharedCacheFile.equals(sharedCacheService.currentFile))
					{
						if (sharedCacheService.currentFile == null || sharedCacheService.currentFile.length() <= 0)
						{
							// No cache file is open yet
							sharedCacheService.switchCache(sharedCacheFile, true);
						}
						else
						{
							// Save and close the currently open cache before switching files
							sharedCacheService.saveCache(sharedCacheService.currentFile);
							sharedCacheService.closeCache(sharedCacheService.currentFile);
							sharedCacheService.switchCache(sharedCacheFile, false);
						}
					}
				}
				else
				{
					sharedCacheService.switchCache(sharedCacheFile, false);
				}
			}

			AudioCacheService activityCacheService = Audio415941.this.cacheService;
			String activityCacheFile = "Audio415941_cache.dat";
			// Merge this activity's cache file into the shared cache if it hasn't been loaded yet
			if (activityCacheFile.length() > 0 && !AudioCacheService.isMarkedNotFound(activityCacheService, activityCacheFile)
					&& !activityCacheFile.equals(activityCacheService.currentFile))
			{
				// The per-activity cache file is merged and deleted by AudioCacheLoader. The
				// isMarkedNotFound and currentFile checks stop a rebind from merging the same file
				// twice.
				Intent loaderIntent = new Intent(activityCacheService, AudioCacheLoader.class);
				loaderIntent.putExtra("com.selretec.suaraburungkicau.extra.FILENAME", activityCacheFile);
				loaderIntent.putExtra("com.selretec.suaraburungkicau.extra.MERGE_AND_DELETE", true);
				activityCacheService.startService(loaderIntent);
			}

			// A fresh CacheSyncTask runs on every cache connection. activity must be set before
			// execute because doInBackground reads the playlist and both services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio415941.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Clearing cacheBinding lets the next onStart bind again.
			cacheBinding = null;
		}
	};

	// UI elements and helpers
	private boolean blinkVisible = false;
	/**
	 * Each run shows the time view if blinkVisible was true and hides it otherwise, then flips the
	 * flag, so successive runs alternate. startBlinking and stopBlinking post and remove its task
	 * through the PeriodicTask handler.
	 */
	private PeriodicTask blinkTimer = new PeriodicTask(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the looper of the thread that constructs the activity, the main thread, so
	 * runnables posted from metadata callbacks run where views may be touched.
	 */
	private final Handler mainHandler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * Refreshes the seek bar and current time from the Service, then posts itself again one second
	 * later only while playing, so it stops after a pause or stop. It also stops once onStop
	 * clears seekBar. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getCurrentPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * The last title text set through setTrackTitle. It is saved in the instance state and
	 * compared with the no_track string to decide whether the title needs refreshing.
	 */
	private String statusText;

	//
	// ACTIVITY EVENT HANDLERS
	//

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// broadcastManager must exist before onStart registers the receivers.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up ActionBar
		setToolbarTitle(R.string.Audio415941_activity_title);

		// Set up player controls

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. With NO_ID the inflated root keeps the id
		// from its own layout instead of taking a new one.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			final View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The lazy lookups leave already set fields alone; updatePlayPauseButtons finds the
		// buttons the same way if they are still null.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton buttonShufflePlaylist = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonShufflePlaylist != null)
		{
			buttonShufflePlaylist.setOnClickListener(this);
		}

		ImageButton buttonRepeatPlaylist = (ImageButton) findViewById(R.id.indicator_repeat);
		if (buttonRepeatPlaylist != null)
		{
			buttonRepeatPlaylist.setOnClickListener(this);
		}

		// Set up track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that changes to its content do not change its own
		// size, so adapter updates need not relayout the parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareRegion == -1)
		{
			shareRegion = ShareTextHelper.getDefaultIndex(this);
		}

		// The field records whether the dialog itself was open. This local is also true when a
		// metadata look-up was pending. The pair later decides the load's maximum age.
		boolean showingTrackInfo = false;

		// Check for previously saved state, or first-launch
		if (savedInstanceState != null)
		{
			// Do not restore playlist data because we load the local playlist file, or use the Service's
			// playlist
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Keys read here must match the ones written in onSaveInstanceState.
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) showingTrackInfo = true;
			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.infoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			// Restores the bottom title text before the Service connects.
			if (statusText != null) setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		boolean loadDefaultPlaylist = false;

		// Determine if we are already in the middle of loading or expanding a playlist
		boolean isLoadingOrExpanding = Audio415941_PlaylistManager.isLoadingOrExpanding(this);
		// While the manager is busy, this activity waits for its broadcast instead of starting
		// another request.
		if (!isLoadingOrExpanding)
		{
			// Check if the current playlist can be loaded
			playlistExpandable = Playlist.isExpandable(this);

			// A playlist that is not expandable is built right here from resource arrays; an
			// expandable one is loaded from its saved file.
			if (!playlistExpandable)
			{
				// If not just load the default playlist file
				loadDefaultPlaylist = true;
			}
			else
			{
				needRefresh = true;

				// So load the saved playlist file
				long maxage = 0L;

				// A fresh start asks for a file no older than one day: 1000*60*60*24 = 86,400,000
				// ms. When the track info dialog was open or its look-up pending, 0 is passed as
				// the maximum age.
				if (!this.showingTrackInfo && !showingTrackInfo)
				{
					maxage = 1000 * 60 * 60 * 24;
				}
				loadPlaylist(maxage);
			}
		}
		else
		{
			// The saved playlist will be loaded when notified
			// by the PlaylistManagerReceiver
			if (savedInstanceState == null) needRefresh = playlistExpandable = Playlist.isExpandable(this);

			// A fresh start recomputed both flags above. If the manager is expanding right now,
			// the refresh icon animates until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
			// it.
			if (Audio415941_PlaylistManager.isExpanding(this))
			{
				// Start the refresh icon
				startRefreshProgress();
			}
		}
		// Builds the playlist from four parallel resource arrays. They must all be non-null and of
		// equal length; otherwise items stays null, though the builder is still stamped EXPANDED.
		// Example: three file names, titles, descriptions and types give three AudioItems, item i
		// taking element i of each array.
		if (loadDefaultPlaylist)
		{
			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			builder.baseName = "Audio415941" + "/" + "playlist_843866_750743_415941";
			builder.state = Playlist.PlaylistExpander.PlaylistExpanderState.EXPANDING;

			final Resources resources = getResources();
			String[] fileNames = resources.getStringArray(R.array.Audio415941_track_files);
			String[] titles = resources.getStringArray(R.array.Audio415941_track_titles);
			String[] descriptions = resources.getStringArray(R.array.Audio415941_track_descriptions);
			String[] trackTypeNames = resources.getStringArray(R.array.Audio415941_track_types);

			builder.items = null;
			builder.state = Playlist.PlaylistExpander.PlaylistExpanderState.EXPANDING;

			expand:
			{
				if (fileNames != null && titles != null && descriptions != null && trackTypeNames != null
						&& fileNames.length == titles.length && fileNames.length == descriptions.length
						&& fileNames.length == trackTypeNames.length)
				{
					builder.items = new ArrayList<AudioItem>(fileNames.length);

					int i = 0;
					int filesLength = fileNames.length;
					while (i < filesLength)
					{
						// A cancelled expansion leaves the builder without a timestamp and final state
						if (builder.state == Playlist.PlaylistExpander.PlaylistExpanderState.CANCELLED) break expand;
						String uri = fileNames[i];
						String typeStr = trackTypeNames[i];
						// Enum.valueOf throws IllegalArgumentException if a type string is not an
						// AudioItem.Type constant name, which would end onCreate with that
						// exception.
						AudioItem.Type type = AudioItem.Type.valueOf(typeStr);
						AudioItem.Builder itemBuilder = new AudioItem.Builder();
						itemBuilder.uri = uri;
						itemBuilder.title = titles[i];
						itemBuilder.description = descriptions[i];
						itemBuilder.type = type;
						AudioItem item = itemBuilder.build();
						builder.items.add(item);
						i++;
					}
				}
				builder.timestamp = System.currentTimeMillis();
				builder.state = Playlist.PlaylistExpander.PlaylistExpanderState.EXPANDED;
			}
			// The modes come from the saved preferences, so the built playlist shows the user's
			// last shuffle and repeat choice.
			builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
			builder.shuffleMode = getSavedShuffleMode();
			builder.repeatMode = getSavedRepeatMode();
			// The activity's class name serves as the playlist id; expandPlaylist uses the same id
			// and base name for its builder.
			builder.id = getClass().getName();
			playlist = builder.build();

			// Creates the adapter; if the Service is already known, updatePlaylistView may also
			// start a pending autoplay.
			updatePlaylistView();
		}

		// Set the default volume control stream type for the activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display advertisements (if enabled)
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// NO_COLOR (opaque white) is the "no colour given" marker, so the colours come from the
		// toolbar theme. Opaque white therefore cannot be requested as a specific colour.
		applyToolbarColors(NO_COLOR); // Use the colors of the toolbar theme
	}

	private int rotation = -1;

	/**
	 * Sets accentColor from the given colour, or from the toolbar theme's icon colour for
	 * NO_COLOR, derives inactiveColor from it and tints every control. Shuffle and repeat get
	 * inactiveColor here; updateShuffleButton and updateRepeatButton later recolour them for their
	 * active modes.
	 */
	private void applyToolbarColors(int toolbarColor)
	{
		// If toolbarColor is NO_COLOR (-1), no specific color was given,
		// so the icon/text color is taken from the toolbar theme

		if (toolbarColor == NO_COLOR) // If no specific color was set
		{
			// A zero theme id means the attribute is unset, and accentColor then keeps its earlier
			// value.
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				accentColor = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
			}
		}
		else
		{
			// This is a specific color
			accentColor = toolbarColor;
		}

		inactiveColor = accentColor;

		// With no toolbar theme, inactiveColor stays equal to accentColor.
		final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeId), accentColor);
		}

		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null)
		{
			playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null)
		{
			pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(accentColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(accentColor);
		}
		ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
		if (prevButtonView != null)
		{
			prevButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButtonView = (ImageView) findViewById(R.id.next);
		if (nextButtonView != null)
		{
			nextButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButtonView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButtonView != null)
		{
			shuffleButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButtonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButtonView != null)
		{
			repeatButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
		{
			timeTotalView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int textTitleColor)
	{
		// A NO_COLOR swatch leaves the control bar background alone; the title colour is applied
		// in both cases.
		if (toolbarSwatch != NO_COLOR)
		{
			swatchColor = toolbarSwatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(textTitleColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind uses a START action intent with player type 0. BIND_AUTO_CREATE creates the
		// Service if needed, but a Service created only by binding does not outlive the last
		// unbind.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			final Intent playerIntent = new Intent("com.selretec.suaraburungkicau.audio.action.START", null,
					this, AudioService.class);
			playerIntent.putExtra("com.selretec.suaraburungkicau.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// CacheServiceBinding.bind returns the handle that onStop uses to unbind; the field is
		// null again after onStop or a disconnect.
		if (cacheBinding == null) cacheBinding = CacheServiceBinding.bind(this, cacheConnection);

		// AudioServiceReceiver
		if (audioServiceReceiver == null)
		{
			// Receivers are created and registered once per start; onStop unregisters and nulls
			// them, so registering and unregistering stay paired across repeated start and stop
			// cycles.
			IntentFilter playerFilter = new IntentFilter("com.selretec.suaraburungkicau.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.selretec.suaraburungkicau.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.selretec.suaraburungkicau.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.selretec.suaraburungkicau.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.selretec.suaraburungkicau.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.selretec.suaraburungkicau.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selretec.suaraburungkicau.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter managerFilter = new IntentFilter(
					"com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, managerFilter);
		}

		// Before the Service connects this shows the empty state: a disabled seek bar, 0:00 times
		// and the no_track title.
		updatePlayerControls(); // update player controls
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers
		// a new expansion and stops there; SAVED reloads the file with a one-day maximum age
		// (86,400,000 ms); other statuses do nothing.
		if (playlistExpandable)
		{
			AdHelper.reload();

			final PlaylistStatus status = Audio415941_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private boolean configRetained = false; // whether the configuration is being retained

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list scroll position and current track in getPreferences, which
		// updatePlaylistView reads back.
		saveListPosition();
		configRetained = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Now it's OK to init deferred ads
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist now in case our service is killed
		if (playlistExpandable)
		{
			// Skipped while the manager is already saving or expanding, so a second save does not
			// overlap the first.
			if (!Audio415941_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no list refresh
		// follows.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBinding != null)
		{
			cacheBinding.unbind();
			cacheBinding = null;
			cacheServiceBound = false;
		}

		// Unbinding does not stop a started Service. Resetting bindRequested lets the next onStart
		// bind again. A bind still pending or lost to a disconnect is unbound as well.
		if (bindRequested)
		{
			// Do not stop the Service since we want the track to keep playing
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these forces fresh lookups. progressUpdater stops rescheduling once seekBar is
		// null, updatePlayerControls finds the seek bar again, and a null titleView makes it
		// refresh the title from the Service.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
		// The next bind starts blinking again if the Service is still paused
		stopBlinking();
	}

	@Override
	protected void onDestroy()
	{
		// A running metadata look-up is cancelled and its references dropped, since this activity
		// will not show the result.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		// Cleared only here and not on unbind, so between onStop and onDestroy other methods may
		// still see the last Service.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The pending item is written only when set, and onCreate treats its presence as an open
		// track info dialog.
		super.onSaveInstanceState(outState);

		// Do not save playlist data because we will load the saved playlist, or use the Service's
		// playlist
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadStatusUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise no
		// offset is stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save current scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	//
	// UTILITY METHODS
	//

	// Refresh the track list by expanding the playlist again
	private void expandPlaylist()
	{
		// Sets an item-less playlist with the same base name, id and saved modes as the manager's
		// current playlist, then starts the manager's EXPAND action with the ids of the four
		// resource arrays and the file to save to. PlaylistManagerReceiver handles
		// PLAYLIST_EXPANDED by reading the manager's current playlist and stopping the refresh
		// progress.
		final Context context = getApplicationContext();

		final Intent refreshIntent = new Intent(
				"com.selretec.suaraburungkicau.Audio415941.PlaylistManager.action.EXPAND", null, context,
				Audio415941_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.baseName = "Audio415941" + "/" + "playlist_843866_750743_415941"; // must match playlist base name
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC; // The user didn't manually start this
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.id = getClass().getName();

		Playlist currentPlaylist = builder.build();
		Audio415941_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		refreshIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio415941_track_files);
		refreshIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio415941_track_titles);
		refreshIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio415941_track_descriptions);
		refreshIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio415941_track_types);

		refreshIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILENAME",
				"Audio415941_playlist.json");
		// Asks the manager to write the expanded list to the same file that loadPlaylist and
		// savePlaylist use.
		refreshIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);

		// Start refreshing button on ActionBar
		startRefreshProgress();
	}

	// Update the playlist in the RecyclerView
	private void updatePlaylistView()
	{
		// Creates the adapter on the first call and afterwards hands it the new playlist, then
		// scrolls to the saved listIndex. With a known Service it also runs a pending autoplay:
		// the track starts only if the Service is stopped, or paused on a different playlist. For
		// example, a Service paused on this same playlist keeps its state, and autoPlayTrack is
		// just cleared.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending autostart the method ends here.
				if (!autoPlayPending) return;

				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	//
	// PlaylistAdapter.OnTrackClickListener interface
	//

	@Override
	public final void onTrackClick(int index)
	{
		// RecyclerView.NO_POSITION is -1, so taps on rows without a position are ignored.
		if (index < 0) return;

		playTrack(index);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	// PLAYBACK METHODS

	private void playTrack(int index)
	{
		// Marks index as current in the activity playlist. When the adapter holds the item and the
		// Service is known, it hands the playlist to the Service and sends a play intent for that
		// index. If the Service is known but unbound, a bind follows the start so the running
		// Service survives a later unbind.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index); // mark the new current track
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		// The item comes from the adapter's data, so an index the adapter does not hold plays
		// nothing.
		if (adapter != null && adapter.data != null) item = adapter.data.getItem(index);

		if (item != null && audioService != null)
		{
			// Set the current playlist before playing a track, since we might have changed it
			audioService.setPlaylist(playlist);
			audioService.shuffleIndex = 0; // reset shuffle index
			audioService.setRestoring(false);
			final Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playerIntent.putExtra("com.selretec.suaraburungkicau.extra.TRACK_INDEX", index);
			startService(playerIntent);

			// A null titleView makes updatePlayerControls refresh the title from the Service's
			// now-playing text.
			titleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				// Bind connection _after_ starting Service, so it will not be terminated when the connection
				// closes
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerControls(); // update player UI
		}
	}

	// Preferences holding the repeat and shuffle modes
	private SharedPreferences getPrefs()
	{
		// Repeat and shuffle modes live in this named file. The list position uses
		// getPreferences(MODE_PRIVATE), a separate store.
		return getSharedPreferences(PLAYER_STATE_PREF_NAME, MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the Service, the activity playlist and the indicator, then stores its
	 * name. commit writes to disk before returning.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notificationText)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		updateRepeatButton(mode); // Set repeat image

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_SAVED, mode.name());
				editor.commit();
			}
		}

		// Toasts appear only for non-empty text; the options menu passes null, so it changes modes
		// silently.
		if (notificationText != null && notificationText.length() > 0)
		{
			showToast(notificationText);
		}
	}

	/**
	 * Sets the mode on the activity playlist, reshuffling it when shuffle is turned on, and
	 * mirrors it to the Service playlist. The Service copies the activity's shuffle order when the
	 * sizes agree, so both walk the tracks in one order; otherwise it shuffles on its own.
	 * Example: an activity order of 5 and a Service list of 5 items copies; a Service list of 6
	 * reshuffles; an empty Service list (size 0) copies as well.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String notificationText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Reshuffle now, if shuffle mode is enabled
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// If possible, copy the shuffle order from the Activity to keep the lists in sync
				boolean updateShuffleOrder = false;
				final Playlist activityPlaylist = this.playlist;
				if (activityPlaylist != null && activityPlaylist.shuffleOrder != null)
				{
					int originalSize = servicePlaylist.items != null ? servicePlaylist.items.size() : 0;
					int activitySize = activityPlaylist.shuffleOrder.size();

					if (originalSize == 0 || activitySize == originalSize)
					{
						updateShuffleOrder = true;
						// A new ArrayList, so later changes to one order leave the other alone.
						servicePlaylist.shuffleOrder = new ArrayList<Integer>(activityPlaylist.shuffleOrder);
					}
				}
				if (!updateShuffleOrder) servicePlaylist.shuffle(); // We need to "shuffle" them anyway
			}
		}

		updateShuffleButton(mode); // Set shuffle image

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_SAVED, mode.name());
				editor.commit();
			}
		}

		if (notificationText != null && notificationText.length() > 0)
		{
			showToast(notificationText);
		}
	}

	/**
	 * Reads the stored name, defaulting to OFF when absent, and parses it with valueOf, which
	 * throws for a name that is not a constant. The playlist, Service and OFF fallbacks apply only
	 * if no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode defaultMode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			String mode = settings.getString(REPEAT_MODE_SAVED, Playlist.RepeatMode.OFF.name());
			defaultMode = Playlist.RepeatMode.valueOf(mode);
		}

		if (defaultMode == null)
		{
			if (playlist != null) defaultMode = playlist.repeatMode;
			else if (audioService != null) defaultMode = audioService.getRepeatMode();
			else defaultMode = Playlist.RepeatMode.OFF;
		}

		return defaultMode;
	}

	/**
	 * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default. onPrepareOptionsMenu,
	 * onClick and the receivers all take the saved value as the current mode.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode defaultMode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			String mode = settings.getString(SHUFFLE_MODE_SAVED, Playlist.ShuffleMode.SEQUENTIAL.name());
			defaultMode = Playlist.ShuffleMode.valueOf(mode);
		}

		if (defaultMode == null)
		{
			if (playlist != null) defaultMode = playlist.shuffleMode;
			else if (audioService != null) defaultMode = audioService.getShuffleMode();
			else defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return defaultMode;
	}

	// Save current playlist position
	private void saveListPosition()
	{
		// Records the first fully visible row, or 0 when no row is fully visible, plus the
		// playlist's player state name and current index; updatePlaylistView scrolls back to
		// listIndex.
		if (layoutManager == null) return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) index = 0;

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);

				if (this.playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	//
	// ActionBar methods
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The refresh item stays only when needRefresh is set. Keeping its reference lets
		// startRefreshProgress animate it, and a progress request made before the menu existed is
		// replayed here.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share icon enabled, share is forced into the toolbar with its icon; otherwise
		// the item is removed from the menu.
		if (shareIconEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else menu.removeItem(R.id.share);

		if (needRefresh)
		{
			// Store a local reference to the menu item so we can show the refresh/progress
			// icon if needed
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Invoke the superclass to return the result
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the submenu entries matching the saved modes. Any shuffle mode other than SEQUENTIAL
	 * ticks shuffle_mode_on. ONE_TRACK and ALL_TRACKS tick their own entries, and any other repeat
	 * mode ticks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the menu item for the current playlist shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu sub = shuffleItem.getSubMenu();
			if (sub != null)
			{
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int id = R.id.shuffle_mode_off;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) id = R.id.shuffle_mode_off;
				else id = R.id.shuffle_mode_on;
				MenuItem subItem = sub.findItem(id);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		// Check the menu item for the current playlist repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu sub = repeatItem.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode mode = getSavedRepeatMode();

				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subItem = sub.findItem(id);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The repeat choices count as handled only when a playlist exists. The shuffle choices leave
	 * handled false, so after the mode changes the item also reaches the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// Only shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so the refreshed list comes back to it.
				saveListPosition(); // Save the current playlist position
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					final Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				handled = true;
				break;
			// With a prepared Service, the now-playing text is shared unless it is the no_track
			// placeholder, followed by the item's URI when the item is a URL. Otherwise
			// buildShareText describes the selected track of the activity playlist. Example:
			// now-playing text T for a URL item U gives the listening_to text for T, a space, then
			// U.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.isPrepared())
				{
					// Get the text for the currently playing track
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0)
					{
						if (!trackTitle.equals(getString(R.string.no_track)))
							shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null)
					{
						if (playingItem.isUrl())
						{
							if (shareText.length() > 0) shareText += " ";
							shareText += playingItem.uri;
						}
					}
				}
				else
				{
					// Get the text for the selected track
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem selectedItem = playlist.getCurrentItem();
						shareText = buildShareText(selectedItem);
					}
				}
				// With nothing to share, the listening_to text names the app for shareRegion
				// instead.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, ShareTextHelper.getAppName(this, shareRegion));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(shareIntent);

				handled = true;
				break;
		}

		if (handled) return true;

		return super.onOptionsItemSelected(item);
	}

	//
	// Context menu methods
	//

	// Returns true only if our Service is bound and the playlist matches
	private boolean isServicePlaylist()
	{
		// audioService may still be set while unbound, so this compares only the playlists.
		if (audioService == null || playlist == null) return false;
		return playlist.isSame(audioService.getPlaylist());
	}

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;

	/**
	 * Adds entries whose item id is the row position and whose group id selects the action, which
	 * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. Without a playlist or with an invalid position, the menu stays empty.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem indexedItem = playlist.getItem(position);
		if (indexedItem != null)
		{
			menu.setHeaderTitle(indexedItem.title);

			// Add a menu item to display the available track info
			menu.add(6, // groupId
			position, // itemId
			0, // order
			R.string.audio_context_menu_track_info);
		}
		else menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry is offered only where hasTelephony reports a phone radio.
		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // 1 = ringtone type
		if (notificationMenuEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // 2 = notification sound
		if (alarmMenuEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); // 3 = alarm sound

		if (shareMenuEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share); // 4 = share
	}

	/**
	 * The row position comes back as the item id. Groups 1 to 3 first make sure system settings
	 * can be written and then continue to the storage permission; 4 shares; 6 opens the metadata
	 * dialog; 11 to 19 drive caching and playback. Every group in the switch returns true, and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION)
		{
			Intent intent = null;

			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneMenuEnabled)
					{
						// With write access present, the storage check and the setting follow at
						// once; otherwise the settings screen is requested first and
						// onActivityResult continues the chain.
						if (canWriteSettings())
						{
							requestStoragePermissionThenSet(1, position);
						}
						else
							requestWriteSettingsPermission(1, position);
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSet(2, position);
						}
						else
							requestWriteSettingsPermission(2, position);
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSet(3, position);
						}
						else
							requestWriteSettingsPermission(3, position);
					}
					break;
				case 4:
					if (shareMenuEnabled)
					{
						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(position);
							if (shareItem != null)
							{
								String shareText = buildShareText(shareItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, ShareTextHelper.getAppName(this, shareRegion));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null) startActivity(intent);
					}
					break;
				case 6:
					// Display the available track info in a dialog window
					if (playlist != null)
					{
						AudioItem indexedItem = playlist.getItem(position);
						if (indexedItem != null)
						{
							// onPrepareDialog reads pendingItem to start the look-up, so it must
							// be set before showDialog.
							pendingItem = indexedItem;
							showDialog(DIALOG_RETRIEVING_METADATA);
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem itemToCache = playlist.getItem(position);
						if (itemToCache != null && itemToCache.isCacheable())
						{
							// Streams are never downloaded; a cacheable file item is downloaded
							// and played when the download completes.
							if (!itemToCache.type.isStream())
							{
								// Start downloading the track
								// Start playing the track when download is complete
								// This code identifies the autoplay PendingIntent passed with the
								// download.
								int downloadId = RequestCodeGenerator.next();
								String trackTitle = itemToCache.title;
								final Intent playerIntent = new Intent("com.selretec.suaraburungkicau.audio.action.PLAY",
										null, this, AudioService.class);
								playerIntent.putExtra("com.selretec.suaraburungkicau.extra.TRACK_INDEX", position);
								playerIntent.putExtra("com.selretec.suaraburungkicau.extra.PLAYER_TYPE", 0);
								if (playlist != null)
									playerIntent.putExtra("com.selretec.suaraburungkicau.extra.PLAYLIST_ID",
											playlist.id);
								playerIntent.putExtra("com.selretec.suaraburungkicau.extra.PLAYLIST_MANAGER_PREFIX",
										Audio415941_PlaylistManager.getActionPrefix());

								if (trackTitle != null && !trackTitle.isEmpty())
								{
									playerIntent.putExtra("com.selretec.suaraburungkicau.extra.TITLE", trackTitle);
								}

								final Intent loadIntent = Audio415941_PlaylistManager.createLoadIntent(this,
										"Audio415941_playlist.json");
								// Each PendingIntent gets its own request code from
								// RequestCodeGenerator, so the system does not match the load
								// intent and the autoplay intents of different downloads to one
								// another.
								PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(),
										loadIntent, 0);
								// The player intent carries a pending load of the saved playlist
								// file, along with the track index, playlist id and manager
								// prefix.
								playerIntent.putExtra("com.selretec.suaraburungkicau.extra.PLAYLIST_LOAD_INTENT",
										loadPendingIntent);

								PendingIntent autoplayIntent = PendingIntent.getService(this, downloadId, playerIntent, 0);
								if (autoplayIntent != null)
								{
									// With the cache Service bound, the download is queued
									// directly; otherwise a DOWNLOAD intent carries the same URI,
									// autoplay flag and PendingIntent.
									if (cacheService != null)
									{
										cacheService.enqueueDownload(itemToCache.uri, false, true, autoplayIntent);
									}
									else
									{
										final Intent downloadIntent = new Intent(
												"com.selretec.suaraburungkicau.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.FROM_URI",
												itemToCache.uri);
										downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.AUTOPLAY_INTENT",
												autoplayIntent);
										startService(downloadIntent);
									}

									buildEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
											.show();
								}
							}
						}
					}
					break;
				// Same checks as group 11, but the download starts without autoplay.
				case 12:
					if (playlist != null)
					{
						AudioItem itemToCache = playlist.getItem(position);
						if (itemToCache != null && itemToCache.isCacheable() && !itemToCache.type.isStream())
						{
							if (cacheService != null)
							{
								cacheService.download(itemToCache.uri);
							}
							else
							{
								final Intent downloadIntent = new Intent(
										"com.selretec.suaraburungkicau.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.FROM_URI",
										itemToCache.uri);
								downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Only QUEUED or DOWNLOADING items are cancelled, through the downloader's CANCEL
				// action with the URI, the current time and the open cache file name.
				case 13:
					// Stop caching the item, if it is currently downloading
					if (playlist != null && cacheService != null)
					{
						AudioItem itemToCache = playlist.getItem(position);
						if (itemToCache != null)
						{
							String uri = itemToCache.uri;
							if (cacheService.cache != null)
							{
								if (uri != null && uri.length() > 0)
								{
									CacheItem.CacheItemStatus status = cacheService.cache.getStatus(uri);
									if (status == CacheItem.CacheItemStatus.QUEUED
											|| status == CacheItem.CacheItemStatus.DOWNLOADING)
									{
										Intent downloadIntent = new Intent(
												"com.selretec.suaraburungkicau.FileDownloader.action.CANCEL", null,
												cacheService.getApplicationContext(), FileDownloader.class);
										downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.FROM_URI", uri);
										downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.TIMESTAMP",
												System.currentTimeMillis());
										downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.AUDIO_CACHE_FILENAME",
												cacheService.currentFile);
										cacheService.startService(downloadIntent);
									}
								}
							}
						}
					}
					break;
				// Groups 14 and 15 both play the row's track.
				case 14:
					playTrack(position);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(position);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause, and stop in group 17, act only when the Service holds this playlist and
				// the row is its current track, so the entry on any other row does nothing.
				case 16:
					if (!(audioService == null || playlist == null))
					{
						boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
						if (samePlaylist)
						{
							if (playlist.isCurrent(position))
							{
								audioService.shuffleIndex = 0;
								audioService.setRestoring(false);

								final Intent playerIntent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
								startService(playerIntent);
							}
						}
					}
					break;
				case 17:
					if (!(audioService == null || playlist == null))
					{
						boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
						if (samePlaylist)
						{
							if (playlist.isCurrent(position))
							{
								audioService.shuffleIndex = 0;
								audioService.setRestoring(false);

								final Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
								startService(playerIntent);
							}
						}
					}
					break;
				// Resets the playback position. On the Service's own playlist the current row is
				// also seeked to 0. With the cache Service bound, the stored value for the row's
				// file is set to 0 on either playlist. Example: a non-current row on the same
				// playlist with no cache Service changes nothing and skips the refresh.
				case 18:
					if (!(audioService == null || playlist == null))
					{
						boolean positionReset = false;
						boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
						if (samePlaylist)
						{
							if (playlist.isCurrent(position))
							{
								positionReset = true;
								audioService.shuffleIndex = 0;
								audioService.setRestoring(false);
								audioService.seekTo(0);
							}
							if (cacheService != null)
							{
								String filename = playlist.getFileName(position);
								cacheService.setItemValue(filename, 0);
								positionReset = true;
							}
						}
						else if (cacheService != null)
						{
							String filename = playlist.getFileName(position);
							cacheService.setItemValue(filename, 0);
							positionReset = true;
						}

						// The list is redrawn only when something was reset.
						if (positionReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the cached copy of the row's URI, directly or through a DELETE intent
				// when the cache Service is not bound.
				case 19:
					if (playlist != null)
					{
						AudioItem itemToCache = playlist.getItem(position);
						if (itemToCache != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCache(itemToCache.uri);
							}
							else
							{
								final Intent deleteIntent = new Intent(
										"com.selretec.suaraburungkicau.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.selretec.suaraburungkicau.extra.FROM_URI",
										itemToCache.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and row position held across dialogs, the
	 * settings screen and the permission prompt. -1 in both means nothing is pending, and every
	 * path that ends a request resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	// Request permission to write external storage if needed, and then set the item with the
	// correct ringtone type if the permission was already granted
	private void requestStoragePermissionThenSet(int requestCode, int position)
	{
		// Stores the request, then either asks for WRITE_EXTERNAL_STORAGE, first explaining why
		// when the platform advises it, or sets the sound at once if the permission is already
		// granted. The request code given to requestPermissions equals the menu group, so
		// onRequestPermissionsResult can map it back to a ringtone type.
		pendingRequestCode = requestCode;
		pendingRequestArg = position;

		if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED))
		{
			// Should we show an explanation?
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The positive button makes the real request; the negative button or a cancel
				// clears the pending values.
				showPermissionDialog(getString(R.string.file_save_permission_request),
				// OnClickListener
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
							case Dialog.BUTTON_POSITIVE: // Request the permission
								ActivityCompat.requestPermissions(Audio415941.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE: // Do nothing
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Do nothing
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				// Request code 3 maps to TYPE_ALARM, which getRingtoneTypeName names as the alarm
				// sound.
				case 1:
					setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String detailMessage, DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(detailMessage).setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Maps request codes 1 to 3 to the ringtone, notification and alarm types and sets the pending
	 * row only when the first result is granted. An empty result array means the request was
	 * interrupted. The pending values are cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	// Request permission to change system settings;
	// if granted, continue to request permission to write to external storage
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// Stores the request and offers the system's write-settings screen for this package; the
		// result arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
		pendingRequestCode = requestCode;
		pendingRequestArg = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
		// OnClickListener
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case Dialog.BUTTON_POSITIVE: // Request the permission
						Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						requestIntent.setData(Uri.parse("package:" + "com.selretec.suaraburungkicau"));
						startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE: // Do nothing
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				// Do nothing
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	// Show the track info dialog for the given item and metadata result
	// Assert: item is not null
	void fetchTrackInfo(final AudioItem item, final TrackResult result)
	{
		// Clears the look-up state at once, then on the main thread removes the progress dialog,
		// fills the info fields and shows DIALOG_TRACK_INFO. A null result, or one that is the
		// TrackResult.empty() object by reference, gives only the item title and no stream
		// section. Otherwise a non-empty song title goes under the item title after two line
		// separators. Example: title Radio and song Tune give Radio, a blank line, Tune.
		metadataTask = null;
		pendingItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_RETRIEVING_METADATA);
					if (result == null || result == TrackResult.empty())
					{
						// Use the description string from the JSON metadata
						infoTitle = item.title;
						infoShoutcast = "";
					}
					else
					{
						// Use the result string from the ShoutCast metadata
						String eol = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0)
						{
							infoTitle = item.title + eol + eol + result.getSongTitle();
						}
						else
							infoTitle = item.title;

						infoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ eol
								+ getString(R.string.metadata_current_listeners, result.currentListeners,
										result.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}

					// Artist, album and year are always cleared, so those sections are hidden in
					// the dialog.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	// Return true if the given URL differs from the last one
	// whose metadata didn't include the data we want
	private boolean isNewTrackInfo(String url)
	{
		// A null URL counts as not new.
		if (url != null && !url.equals(lastBadStatusUrl)) return true;
		return false;
	}

	// The track info dialog opens scrolled to the top
	void resetSeekUi()
	{
		trackInfoScrollY = 0;
	}

	// The look-up is over: nothing is pending to cancel or to save
	void clearTrackInfo()
	{
		metadataTask = null;
		pendingItem = null;
	}

	// Fill the track info dialog's views from the info fields, when the dialog exists
	void updateTrackInfoViews()
	{
		if (trackInfoView == null) return;
		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		if (textView != null) textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
				: getString(R.string.track_has_no_title));
		// The ids come in threes, heading, line and text, one triple for each entry of texts, so
		// both arrays must keep the same order. Example: i = 2 (year) sets the visibility of ids
		// 6, 7 and 8 and writes infoYear into ids[8].
		String[] texts = {infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription};
		int[] ids = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line,
				R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading,
				R.id.shoutcast_line, R.id.shoutcast_text, R.id.description_heading, R.id.description_line,
				R.id.description_text};
		for (int i = 0; i < texts.length; i++)
		{
			// A section with no text hides its heading, line and text
			int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
			for (int j = 3 * i; j < 3 * i + 3; j++)
			{
				View view = trackInfoView.findViewById(ids[j]);
				if (view != null) view.setVisibility(visibility);
			}
			textView = (TextView) trackInfoView.findViewById(ids[3 * i + 2]);
			if (textView != null && visibility == View.VISIBLE) textView.setText(texts[i]);
		}
	}

	/**
	 * The progress dialog's cancel stops the running look-up. The track info dialog inflates a new
	 * view into trackInfoView, which onPrepareDialog and onSaveInstanceState read.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_RETRIEVING_METADATA:
				// Prompt the user while the metadata is retrieved
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Nothing is done when no task is recorded, as after the look-up has
						// finished.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_RETRIEVING_METADATA);
						}
					}
				});
				return progressDialog;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder metadataDialogBuilder = new AlertDialog.Builder(this);
				metadataDialogBuilder.setTitle(R.string.track_info_dialog_title);
				final AlertDialog metadataDialog = metadataDialogBuilder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Dismissing by OK or by cancel clears the flag, so the dialog is
								// not rebuilt after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						}).create();
				return metadataDialog;
		}
		return super.onCreateDialog(id);
	}

	private View trackInfoView;
	String infoTitle; // title shown in the track info dialog window
	String infoAlbum; // album shown in the track info dialog window
	String infoArtist; // artist shown in the track info dialog window
	String infoYear; // year shown in the track info dialog window
	String infoShoutcast; // shoutcast result shown in the track info dialog window
	String infoDescription; // description shown in the track info dialog window
	int trackInfoScrollY;

	/**
	 * For the track info dialog, fills the views from the info fields. For the retrieving dialog,
	 * starts a metadata look-up for pendingItem each time it is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each section hides its heading, line and text when its field is null or empty;
				// the scroll offset is restored only inside the description branch.
				if (showingTrackInfo && trackInfoView != null)
				{
					View view;
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (infoTitle != null && infoTitle.length() > 0)
						{
							textView.setText(infoTitle);
						}
						else
							textView.setText(getString(R.string.track_has_no_title));
					}
					view = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistView != null)
						{
							artistView.setText(infoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumView != null)
						{
							albumView.setText(infoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumView != null) albumView.setVisibility(View.GONE);
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearView != null)
						{
							yearView.setText(infoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearView != null) yearView.setVisibility(View.GONE);
					}
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null)
						{
							shoutcastView.setText(infoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					}
					view = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(infoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// Scroll to last saved position once the layout pass is complete
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null) descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_RETRIEVING_METADATA:
				// Get metadata about the track and display it in a dialog window
				final AudioItem item = pendingItem;
				if (item != null)
				{
					boolean isOnlineStream = item.type.isStream();
					if (isOnlineStream)
					{
						// Only query the stream again if its URL is not the last one without usable metadata
						if (isNewTrackInfo(item.uri))
						{
							// A stream is queried again only when its URL differs from
							// lastBadStatusUrl. A repeat of that URL goes straight to an empty result.
							pendingItem = item;
							// TrackResolver wraps the StreamInfoListener for this item and its
							// URL.
							final MetadataTask.Listener streamListener = new TrackResolver(item.uri,
									new StreamInfoListener(this, item));
							ShoutcastMetadataTask asyncTask = new ShoutcastMetadataTask(streamListener);
							metadataTask = asyncTask;
							asyncTask.execute(item.uri);
							return;
						}

						// We already retrieved this metadata and it didn't have what we need
						fetchTrackInfo(item, TrackResult.empty());
						return;
					}

					pendingItem = item;
					final TrackInfoCallback fileListener = new TrackInfoFromTags(this, item);
					// Callbacks for tags found, no tags and failure, shared by the asset and URL
					// tasks.
					final Runnable noTags = new TrackInfoWithoutTags(this, item), failed = new TrackInfoFailure(this);
					boolean isLocalTrack = item.isAsset();
					if (isLocalTrack)
					{
						AssetMetadataTask asyncTask = new AssetMetadataTask(fileListener, noTags, failed);
						metadataTask = asyncTask;
						try
						{
							// Get the metadata, if available
							String path = item.uri;
							// A non-empty folder prefixes the asset path. Example: folder F and
							// uri a.mp3 open F/a.mp3; a null or empty folder opens a.mp3.
							String basePath = playlist.folder;

							if (basePath != null && !"".equals(basePath))
							{
								path = basePath + "/" + path;
							}

							// If openFd throws, the handler below posts an empty result, so the
							// dialog shows the item's own title and description.
							asyncTask.execute(getAssets().openFd(path));
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										fetchTrackInfo(item, TrackResult.empty());
									}
								});
							}
							return;
						}
					}

					UrlMetadataTask asyncTask = new UrlMetadataTask(fileListener, noTags, failed);
					metadataTask = asyncTask;
					asyncTask.execute(item.uri);
					return;
				}

				// With no pending item there is nothing to fetch; the removal is posted so it runs
				// after showDialog returns.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_RETRIEVING_METADATA);
						}
					});
				}
				break;
		}
	}

	/**
	 * After the settings screen returns, the permission is checked again rather than relying on
	 * resultCode; with access granted the stored request continues to the storage permission,
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) // The user just granted the permission
				{
					if (pendingRequestCode != -1 && pendingRequestArg != -1)
						requestStoragePermissionThenSet(pendingRequestCode, pendingRequestArg);
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Write Settings permission not required before API level 23
	private boolean canWriteSettings()
	{
		// The write-settings check exists from API 23 (M); on older releases writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}

	// Returns true if the device has a phone radio (or the phone type cannot be determined),
	// which is required to set the Ringtone
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// With no TelephonyManager the device is treated as having telephony.
		if (telephonyManager == null) return true;
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// UI HELPERS

	// Set the selected item as the ringtone, notification, or alarm sound
	private void setRingtoneFor(int position, int type)
	{
		// Requires mounted external storage, a playlist and a valid row. Live streams, and
		// ringtones on devices without telephony, are refused with a message. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// External storage is available and writable
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position)) item = playlist.getItem(position);

				if (item != null)
				{
					if (item.type.isStream())
					{
						// Live streams cannot be set as ringtone/notification/alarm sound
						Toast
								.makeText(
										this,
										getString(R.string.unable_to_set_live_stream,
												getRingtoneTypeName(type)), Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						// The ringtone is refused on devices without telephony.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						}
						else
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.selretec.suaraburungkicau.SetRingtoneService.AUDIO_ITEM",
									item);
							ringtoneIntent.putExtra("com.selretec.suaraburungkicau.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringtoneIntent.putExtra("com.selretec.suaraburungkicau.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(ringtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	// Returns a descriptive string for the passed-in ringtone type
	private String getRingtoneTypeName(int type)
	{
		// Only the three RingtoneManager types used by this activity have names; any other type
		// throws.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		// Callers pass only these three types.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	// Returns a "listening to" string describing the passed-in item
	private String buildShareText(AudioItem track)
	{
		// A titled URL item adds its URI after a space, and an untitled item shares the URI alone.
		// The result is always wrapped in the listening_to string, so a null track gives that text
		// for an empty title.
		String trackTitle = "";
		if (track != null)
		{
			if (track.title != null && track.title.length() > 0)
			{
				// Track has a title
				String title = track.title;
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				// For example, title T, artist A, no album, year Y gives "T (A, Y)"; with only album
				// B it gives "T (B)".
				boolean artistSet = (artist != null && artist.length() > 0);
				boolean albumSet = (album != null && album.length() > 0);
				boolean yearSet = (year != null && year.length() > 0);
				if (artistSet || albumSet || yearSet)
				{
					title = title + " (";
					if (artistSet)
					{
						title += artist;
						if (albumSet) title += ", " + album;
						if (yearSet) title += ", " + year;
					}
					else if (albumSet)
					{
						title += album;
						if (yearSet) title += ", " + year;
					}
					else if (yearSet) title += year;
					title += ")";
				}

				if (track.isUrl())
				{
					trackTitle = (title.length() > 0 ? title + " " : title) + track.uri;
				}
				else trackTitle = title;
			}
			else
			{
				String uri = track.uri;
				if (uri != null && uri.length() > 0) trackTitle = track.uri;
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	//
	// OnClickListener method
	//

	@Override
	public void onClick(View v)
	{
		// Play hands the activity playlist to the Service and plays its current index, or 0
		// without a playlist. Previous and next go through the Service only when it holds this
		// playlist; otherwise they move the local index and redraw. Shuffle toggles, and repeat
		// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
		if (v == null) return;

		final int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Tell the player we want to play
				audioService.setPlaylist(playlist); // Reset the current playlist
				audioService.shuffleIndex = 0; // Reset shuffle order index
				final Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playerIntent.putExtra("com.selretec.suaraburungkicau.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playerIntent.putExtra("com.selretec.suaraburungkicau.extra.PLAYER_TYPE", 0);
				startService(playerIntent);

				buildEventName();
				getActivityTitleForAnalytics();
				return;
			}
		}
		else if (id == R.id.pause)
		{
			// Tell the Service to pause
			if (audioService != null)
			{
				final Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playerIntent);
				return;
			}
		}
		else if (id == R.id.stop)
		{
			// Tell the Service to stop
			if (audioService != null)
			{
				final Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playerIntent);
				return;
			}
		}
		else if (id == R.id.prev)
		{
			// Tell the Service to go to the previous track
			if (isServicePlaylist())
			{
				final Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(playerIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if (id == R.id.next)
		{
			// Tell the Service to go to the next track
			if (isServicePlaylist())
			{
				final Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playerIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.SkipReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The saved mode decides the next state, not the playlist's own field.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

			// Cycle playlist shuffle mode
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getSavedRepeatMode();

			// Cycle repeat mode
			switch (mode)
			{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
			return;
		}
	}

	// Update the total time view of the player controls
	private void setTotalTimeText(String totalTime)
	{
		// These setters look the view up lazily and do nothing while it is absent.
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView == null) return;
		totalTimeView.setText(totalTime);
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView == null) return;
		currentTimeView.setText(currentTime);
	}

	// Update the title bar at the bottom of the Activity
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle; // Save for state persistence
		// statusText is updated even when the view is absent, so onSaveInstanceState still has the
		// text.
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView == null) return;
		titleView.setText(trackTitle);
	}

	// Menu item visibility helpers

	// Show the "Refresh" menu item as in progress, or remember to do so once the menu exists
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else progressWhenReady = true;
	}

	/**
	 * Also cancels a deferred request, so the next menu creation does not start the progress.
	 */
	private void stopRefreshProgress()
	{
		// Clear the refresh progress
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	// Update the player controls
	private void updatePlayerControls()
	{
		// Looks up the seek bar on every call. Without a Service holding this playlist it shows
		// the empty state. Otherwise it sets the range from getDuration and the times from the
		// current position, restarts progressUpdater while playing and installs a seek listener.
		// Example: position 65000 of duration 180000 sets the bar to 65000 with max 180000 and
		// formats both times with TimeFormatter.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService == null || !isServicePlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
		else
		{
			seekBar.setEnabled(true);
			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the Service when it was never set, reads as no_track, or
				// titleView was reset to null.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();

				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				final int duration = audioService.getDuration();
				if (duration != -1)
				{
					setTotalTimeText(TimeFormatter.format(duration));
				}
				else
				{
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// Start periodic UI updates
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Enable seeking
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					// Do nothing
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only on this playlist; setProgress calls from the
					// updater report fromUser false.
					if (fromUser && audioService != null)
					{
						if (isServicePlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// Do nothing
				}
			});

			// Update play/pause button
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	// Asynchronously reload the contents of the playlist
	private void loadPlaylist(long maxAge)
	{
		// Sends the manager's LOAD action for the saved playlist file, with maxAge in
		// milliseconds; PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED
		// starts an expansion.
		final Intent refreshIntent = new Intent(
				"com.selretec.suaraburungkicau.Audio415941.PlaylistManager.action.LOAD", null, this,
				Audio415941_PlaylistManager.class);
		refreshIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILENAME",
				"Audio415941_playlist.json");
		refreshIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(refreshIntent);
	}

	// Saves the playlist to a file
	private void savePlaylist()
	{
		// The playlist is set as the manager's current playlist before the SAVE intent starts,
		// because the intent carries only the file name.
		final Intent saveIntent = new Intent(
				"com.selretec.suaraburungkicau.Audio415941.PlaylistManager.action.SAVE", null, this,
				Audio415941_PlaylistManager.class);
		saveIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILENAME",
				"Audio415941_playlist.json");

		// Pass the playlist to save to the PlaylistManager
		Audio415941_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPauseButton = false;
		// When showPauseButton is true, play is hidden and pause is shown. Pause appears only while
		// this playlist is playing, even if the caller passes true.
		if (playing && isServicePlaylist()) showPauseButton = true;

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPauseButton) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SEQUENTIAL and any other mode show the plain shuffle icon in inactiveColor; SHUFFLE keeps
	 * the current drawable and tints it with accentColor.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton buttonShufflePlaylist = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonShufflePlaylist != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					buttonShufflePlaylist.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					buttonShufflePlaylist.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					buttonShufflePlaylist.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					buttonShufflePlaylist.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					buttonShufflePlaylist.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and any other mode use the plain repeat icon in inactiveColor; ALL_TRACKS uses it in
	 * accentColor; ONE_TRACK switches to the repeat-one icon in accentColor.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode)
	{
		ImageView buttonRepeatPlaylist = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonRepeatPlaylist != null)
		{
			switch (repeatMode)
			{
				case OFF:
					buttonRepeatPlaylist.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					buttonRepeatPlaylist.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					buttonRepeatPlaylist.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					buttonRepeatPlaylist.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					buttonRepeatPlaylist.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					buttonRepeatPlaylist.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					buttonRepeatPlaylist.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					buttonRepeatPlaylist.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					buttonRepeatPlaylist.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Show the saved shuffle and repeat modes on the indicator buttons
	private void updateModeButtons()
	{
		updateShuffleButton(getSavedShuffleMode());
		updateRepeatButton(getSavedRepeatMode());
	}

	// Start blinking the current time while paused
	private void startBlinking()
	{
		// The running flag keeps a second call from posting the task twice.
		if (blinkTimer != null)
		{
			PeriodicTask timer = blinkTimer;
			if (!timer.running)
			{
				timer.handler.postDelayed(timer.task, timer.intervalMillis);
				timer.running = true;
			}
		}
	}

	/**
	 * Removes the task and makes the time visible again, so stopping during a hidden phase does
	 * not leave it blank.
	 */
	private void stopBlinking()
	{
		// Stop blinking the current time
		if (blinkTimer == null || currentTimeView == null) return;
		PeriodicTask timer = blinkTimer;
		timer.handler.removeCallbacks(timer.task);
		timer.running = false;
		currentTimeView.setVisibility(View.VISIBLE);
	}

	// Whether the cached file for the given path exists on disk
	private boolean localFileExists(String path)
	{
		// False without a bound cache Service or with an empty path, even if the file exists.
		return cacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	// Align the loaded playlist with the Service's playlist and hand it to the Service
	private void syncWithServicePlaylist(Playlist loadedPlaylist)
	{
		// If the activity playlist differs from the Service's in any field and the Service's
		// playlist isSame the loaded one, the loaded playlist's index is moved to the Service's
		// current track. The Service playlist's index is used when it points at that item;
		// otherwise the track is searched by equals, then by URI ignoring case. Example: the
		// Service plays b.mp3 and the loaded items are a.mp3 and B.MP3, equals fails, so index 1.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				final Playlist current = this.playlist;
				boolean playlistsMatch = true;
				if (current != servicePlaylist)
				{
					if (current != null)
					{
						if (!EqualsUtil.equal(servicePlaylist.title, current.title)
								|| !EqualsUtil.equal(servicePlaylist.id, current.id)
								|| !EqualsUtil.equal(servicePlaylist.updateMode, current.updateMode)
								|| !EqualsUtil.equal(servicePlaylist.folder, current.folder)
								|| !EqualsUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !EqualsUtil.equal(servicePlaylist.lastUpdated, current.lastUpdated)
								|| !EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !EqualsUtil.equal(servicePlaylist.sourceUrl, current.sourceUrl)
								|| !EqualsUtil.equal(servicePlaylist.items, current.items)
								|| !EqualsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
						{
							playlistsMatch = false;
						}
					}
					else
					{
						playlistsMatch = false;
					}
				}

				if (!playlistsMatch)
				{
					// A different playlist is not realigned, and the Service keeps its own.
					if (!servicePlaylist.isSame(loadedPlaylist)) return;

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						index = -1;
						if (currentTrack != null)
						{
							if (loadedPlaylist.items != null && currentTrack != null)
							{
								int size = loadedPlaylist.items.size();
								for (int j = 0; j < size; j++)
								{
									if (currentTrack.equals(loadedPlaylist.items.get(j)))
									{
										index = j;
										break;
									}
								}
							}
							if (index == -1)
							{
								// Fall back to searching by filename
								String filename = currentTrack.uri;
								if (loadedPlaylist.items != null && filename != null)
								{
									int size = loadedPlaylist.items.size();
									for (int j = 0; j < size; j++)
									{
										if (filename.equalsIgnoreCase(loadedPlaylist.items.get(j).uri))
										{
											index = j;
											break;
										}
									}
								}
							}
						}
					}

					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index); // mark the new current track
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.shuffleIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one already shown.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if (message == null || message.length() == 0) return;

		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast == null) return;

		toast.setText(message);
		toast.show();
	}

	// BROADCASTRECEIVERS

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Loaded and expanded playlists replace the activity playlist, a failed load starts an
		 * expansion, and an ERROR broadcast is handled through its status extra.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Check if playlist matches the service's playlist
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

				// Update the playlist information
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// samePlaylist was computed against the old playlist before it is replaced; a
				// Service with no playlist counts as the same, so it receives the new one below.
				Playlist p = Audio415941_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					// The saved modes override whatever the loaded file contained.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updatePlaylistView();
					updateModeButtons();

					// The loaded playlist, now carrying the saved modes, is written back through
					// the manager.
					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.shuffleIndex = 0; // reset shuffle index
					}

					// Update player UI, now that the playlist has been updated
					updatePlayerControls();

					if (audioService != null && isServicePlaylist()
							&& audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}
				}
				return;
			}
			// The playlist could not be loaded, so expand it again
			if ("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Check if playlist matches the service's playlist
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

				// Update the playlist information
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist p = Audio415941_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updatePlaylistView();
					updateModeButtons();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.shuffleIndex = 0; // reset shuffle index
					}
				}
				// The refresh progress stops even when no playlist came back.
				stopRefreshProgress();
				return;
			}
			// Only the ERROR action reaches this block, and PLAYLIST_SAVED falls through with no
			// effect. valueOf throws for a status name that is not a PlaylistStatus constant.
			if (!"com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String message;
				message = intent
						.getStringExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.STATUS");
				if (message != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status)
					{
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Receives status notifications from the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast while the Service plays a different playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Make sure the Service is playing the same playlist as the Activity
			if (!isServicePlaylist()) return;

			if ("com.selretec.suaraburungkicau.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the new state from the Intent
				String state = intent.getStringExtra("com.selretec.suaraburungkicau.extra.STATE");
				// Preparing shows pause so the user can cancel, Stopped resets the time and clears
				// the title, Playing refreshes all controls, and Paused blinks the time. The list
				// is redrawn after every state change.
				switch (AudioService.State.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true); // Show the pause button when preparing audio, so the user can cancel
						stopBlinking();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						// Clear previous now-playing text if we are not playing
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlayerControls();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Blink the current time until playback resumes
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			if ("com.selretec.suaraburungkicau.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int progress = intent.getIntExtra("com.selretec.suaraburungkicau.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				return;
			}
			if ("com.selretec.suaraburungkicau.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Check if the now playing text is valid
				String nowPlayingText = intent.getStringExtra("com.selretec.suaraburungkicau.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, real text becomes an empty title
				// unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// Do not display the now playing text while stopped
					if (audioService != null && audioService.getState() == AudioService.State.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only ERROR is handled, and TRACK_CHANGED falls through with no effect.
			if (!"com.selretec.suaraburungkicau.broadcast.TRACK_CHANGED".equals(action)
					&& "com.selretec.suaraburungkicau.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.selretec.suaraburungkicau.extra.ERROR_MESSAGE");
				if (message != null)
				{
					// Replace the now playing string with the error string
					setTrackTitle(message);
				}
			}
		}
	}

	// Syncs the cache state of the playlist items with the AudioCacheService
	// and the current playback state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; the background thread reads the activity's playlist and services
		 * through it.
		 */
		Audio415941 activity;

		/**
		 * For each playlist item with a cache entry, it checks flags against the files on disk,
		 * starts queued downloads when online, and marks PLAYING or STREAMING entries of other
		 * tracks STOPPED; the Service's current track gets PLAYING, STREAMING or PAUSED. Returns
		 * whether any entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean cacheChanged = false;

			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
				String storageState = Environment.getExternalStorageState();
				boolean storagePresent = false;
				// Read-only media counts as present, since only file existence is checked.
				if (Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
				{
					// Status is either "mounted" or "mounted_ro"
					storagePresent = true;
				}

				boolean onlineAccessEnabled = NetworkUtil.isConnected();

				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// On a different playlist samePlaylist is false, so the current-track branches
					// below never apply.
					if (samePlaylist) currentItem = activity.audioService.getCurrentItem();
					else currentItem = AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						final String uri = item.uri;
						boolean isCurrentTrack = false;
						if (currentItem != null && item.uri != null && currentItem.uri != null)
						{
							// URIs are normalised and compared ignoring case, so two spellings of
							// one location match.
							String itemUri = AudioItem.normalizeUri(item.uri);
							String nowPlayingUri = AudioItem.normalizeUri(currentItem.uri);
							isCurrentTrack = itemUri.equalsIgnoreCase(nowPlayingUri);
						}

						if (activity.cacheService.hasCacheEntry(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							// A cached flag whose file is gone is cleared; a DOWNLOADED entry
							// without the flag gets it if the file exists and is reset to NONE if
							// not.
							if (cacheItem.cached)
							{
								if (!(storagePresent && activity.localFileExists(cacheItem.localPath)))
								{
									// The cached file is gone
									activity.cacheService.setItemFlag(uri, false);
									cacheChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) // Cached item
							{
								if (storagePresent && activity.localFileExists(cacheItem.localPath))
									activity.cacheService.setItemFlag(uri, true);
								else activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
								cacheChanged = true;
							}

							final CacheItem.CacheItemStatus status = cacheItem.status;

							// If the item is queued and the network is available, start downloading
							if (onlineAccessEnabled && (status == CacheItem.CacheItemStatus.QUEUED))
							{
								boolean downloadable = item.isCacheable() && !item.type.isStream();
								if (downloadable)
								{
									activity.cacheService.download(item.uri);
								}
							}
							// If the item is marked as playing but is not the current track, mark it stopped
							else if (status == CacheItem.CacheItemStatus.PLAYING
									|| status == CacheItem.CacheItemStatus.STREAMING)
							{
								if (!samePlaylist || !isCurrentTrack)
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									cacheChanged = true;
								}
							}
						}

						// Also sync the playing status for the current track
						if (samePlaylist && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
								else activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
								cacheChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
				else
				{
					// Player is not running, so just make sure the local state matches the cache state
					int size = activity.playlist.size();
					// Without a player only the file checks run, and entries that already match
					// continue without counting as a change.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						final String uri = item.uri;

						if (activity.cacheService.hasCacheEntry(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if (cacheItem.cached)
							{
								if (storagePresent && activity.localFileExists(cacheItem.localPath)) continue;
								// The cached file is gone
								activity.cacheService.setItemFlag(uri, false);
							}
							else
							{
								if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) continue;
								if (storagePresent && activity.localFileExists(cacheItem.localPath))
									activity.cacheService.setItemFlag(uri, true);
								else activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
							}
							cacheChanged = true;
						}
					}
				}
			}

			return cacheChanged;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when an entry changed and the task was not cancelled.
			Boolean cacheChanged = (Boolean) result;
			// Refresh the list to update its cache icons
			if (!isCancelled() && cacheChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
			// Do nothing
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.selretec.suaraburungkicau.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.selretec.suaraburungkicau.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}
}
