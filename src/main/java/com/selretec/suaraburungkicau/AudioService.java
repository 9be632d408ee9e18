package com.selretec.suaraburungkicau;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled tracks from the playlist's folder in
 * the app's assets, online files and streams from their address. The screen binds it, hands it its
 * playlist and starts it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; every change is
 * sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.selretec.suaraburungkicau.audio.action.";
	private static final String BROADCAST_PREFIX = "com.selretec.suaraburungkicau.broadcast.";
	private static final String EXTRA_PREFIX = "com.selretec.suaraburungkicau.extra.";

	// The running service, which the playlist manager hands loaded playlists to
	private static volatile AudioService instance;

	/**
	 * Tracks moved on in the current shuffle pass. The screen resets it when it picks a track; once
	 * every track of the list has had its turn under ALL_TRACKS, the list is shuffled anew.
	 */
	public int shuffleIndex;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem; // the track in the player
	private boolean prepared;
	private State state = State.Stopped;

	/**
	 * True while a PLAY for a playlist that this service does not hold waits for the playlist
	 * manager to load it. Clearing it drops that request, so a track the user picked meanwhile is
	 * not replaced once the load finishes.
	 */
	private boolean restoring;
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			play(intent);
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getNextAction().equals(action))
		{
			if (playlist != null) playTrack(advance(Playlist.SkipReason.MANUAL));
		}
		else if (getPreviousAction().equals(action))
		{
			if (playlist != null) playTrack(playlist.previous());
		}
		// START only creates the service, for the screen to bind
		return START_NOT_STICKY;
	}

	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION_PREFIX + "PREVIOUS";
	}

	//
	// The playlist manager hands over a playlist it has loaded or expanded, on its own thread
	//

	static void onPlaylistLoaded(Playlist loaded)
	{
		handOver(loaded);
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		handOver(expanded);
	}

	private static void handOver(final Playlist p)
	{
		final AudioService service = instance;
		if (service == null || p == null) return;
		service.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				service.playPending(p);
			}
		});
	}

	// Plays the track that a PLAY was waiting for, once its playlist arrives
	private void playPending(Playlist p)
	{
		if (!restoring || pendingPlaylistId == null || !pendingPlaylistId.equals(p.id)) return;
		restoring = false;
		pendingPlaylistId = null;
		setPlaylist(p);
		shuffleIndex = 0;
		playTrack(pendingTrackIndex);
	}

	//
	// Commands
	//

	private void play(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
		if (index < 0) index = 0; // nothing selected: the first track

		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			// Not the list this service holds: have it loaded, and play once it is handed over
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			if (loadIntent == null) return;
			restoring = true;
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			try
			{
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				// No one will load it, so no playlist comes for this request
				restoring = false;
				pendingPlaylistId = null;
			}
			return;
		}
		if (playlist == null) return;

		// The paused track goes on from where it was
		if (state == State.Paused && AudioItem.same(playlist.getItem(index), currentItem))
		{
			playlist.setCurrentIndex(index);
			player.start();
			setState(State.Playing);
			return;
		}
		playTrack(index);
	}

	private void pause()
	{
		if (state == State.Playing)
		{
			player.pause();
			setState(State.Paused);
		}
		else if (state == State.Preparing)
		{
			stop(); // the pause button cancels a track that is still loading
		}
	}

	private void stop()
	{
		releasePlayer();
		if (state != State.Stopped) setState(State.Stopped);
		stopSelf();
	}

	// Moves on in the playlist and counts the move in the shuffle pass
	private int advance(Playlist.SkipReason reason)
	{
		int index = playlist.next(reason);
		boolean replay = reason == Playlist.SkipReason.COMPLETED && getRepeatMode() == Playlist.RepeatMode.ONE_TRACK;
		if (index != -1 && !replay && getShuffleMode() == Playlist.ShuffleMode.SHUFFLE)
		{
			shuffleIndex++;
			if (shuffleIndex >= playlist.size() && getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS)
			{
				// Every track had its turn: the next pass goes in a new order
				playlist.shuffle();
				shuffleIndex = 0;
			}
		}
		return index;
	}

	// Loads a track of the playlist into a new player; it starts once prepared
	private void playTrack(int index)
	{
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		releasePlayer();
		currentItem = item;
		setState(State.Preparing);
		send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT",
				getNowPlayingText()));

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				try
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally
				{
					fd.close();
				}
			}
			else
			{
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		}
		catch (IOException e)
		{
			fail(e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (mp != player) return;
		prepared = true;
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != player) return;
		int index = advance(Playlist.SkipReason.COMPLETED);
		if (index == -1) stop(); // repeat OFF, after the last track
		else playTrack(index);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp != player) return true;
		fail("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	// The track can't be played: stop, and tell why
	private void fail(String reason)
	{
		String message = "Unable to play " + getNowPlayingText();
		if (reason != null) message += ": " + reason;
		stop();
		send(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	private void releasePlayer()
	{
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
	}

	private void send(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	//
	// What the screen reads and sets
	//

	public State getState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist p)
	{
		playlist = p;
		if (p != null) p.playerState = state;
	}

	public void setRestoring(boolean restoring)
	{
		this.restoring = restoring;
		if (!restoring) pendingPlaylistId = null;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	public boolean isStreaming()
	{
		return currentItem != null && currentItem.type.isStream();
	}

	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (!prepared) return;
		player.seekTo(position);
		send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
	}

	public String getNowPlayingText()
	{
		if (currentItem == null) return "";
		return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
