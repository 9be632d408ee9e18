/*
 * A background IntentService that loads, expands and saves playlists one queued intent at a time,
 * reporting each outcome as a local broadcast. onHandleIntent dispatches the LOAD, EXPAND and SAVE
 * actions: loadPlaylist reads a playlist file and checks its age, EXPAND builds a larger playlist
 * from four string-array resources, and savePlaylist writes to app-private storage. The result is
 * kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist
 * call must come first. Each phase goes through setStatus into shared preferences, where getStatus
 * and the is* helpers read it without binding to the service. CANCEL is acted on in onStartCommand
 * on the main thread, flagging the file or expander the worker thread is using.
 */
package com.selretec.suaraburungkicau;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio415941_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared with callers in the same process and outlives any one service
     * instance.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is never reset, so every later intent handled by this instance sees the cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent load or save and expander so that onStartCommand and onDestroy can
     * cancel whatever the worker thread is doing.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Mirrors the value stored in preferences by setStatus and is sent as the STATUS extra in the
     * not-loaded and error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio415941_PlaylistManager() {
        super("Audio415941_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save still running is marked cancelled, except when status is SAVING, so a
        // save in progress is left to finish when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && ((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING) || (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if ((expander != null)
                && ((expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING) || (expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.WAITING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onHandleIntent runs intents one after another, so a CANCEL
            // queued there would only run after the job it is meant to stop.
            if ("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, including CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long maxAge;
        int filesId;
        int titlesId;
        int descriptionsId;
        int typesId;
        String action = null;
        String playlistFilename;
        if (intent != null) {
            action = intent.getAction();

            if ("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILENAME");
                // The default is one day. createLoadIntent passes 0, and any value of 0 or less
                // disables the age check.
                maxAge = intent.getLongExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAge);
                    // A loaded playlist is discarded if a cancel arrived, the file reported an
                    // error, or an expander from an earlier EXPAND in this instance was cancelled.
                    // A file error without an exception leaves status at LOADING inside
                    // loadPlaylist, and it becomes CANCELLED_LOADING here.
                    if ((cancelled) || ((playlistFile != null) && (playlistFile.hasError())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        // A null result here means loadPlaylist set NOT_FOUND, STALE or
                        // ERROR_LOADING, and that status goes out in the STATUS extra.
                        if (loadedPlaylist != null) {
                            Intent loadedBroadcastIntent = new Intent();
                            loadedBroadcastIntent.setAction("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedBroadcastIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILENAME", playlistFilename);
                            loadedBroadcastIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedBroadcastIntent);
                        } else {
                            Intent notLoadedBroadcastIntent = new Intent();
                            notLoadedBroadcastIntent.setAction("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedBroadcastIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.STATUS", status.name());
                            notLoadedBroadcastIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename, so the error broadcast may carry no
                    // FILENAME extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Each of the four IDs must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for an ID that does not resolve,
                    // including the default 0.
                    filesId = intent.getIntExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesId = intent.getIntExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsId = intent.getIntExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesId = intent.getIntExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistFilename = intent.getStringExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, but savePlaylist rejects it. For example,
                    // with a null filename and the flag true, the EXPANDED broadcast is sent first
                    // and then an ERROR_SAVING error broadcast.
                    boolean savePlaylistAfterExpanding = (!"".equals(playlistFilename)) && (intent.getBooleanExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.subtitle);
                            if (expander != null) {
                                String[] tracks = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
                                expander.title = loadedPlaylist.title;
                                expander.description = loadedPlaylist.description;
                                expander.icon = loadedPlaylist.icon;
                                expander.author = loadedPlaylist.author;
                                // The arrays are passed in the order files, titles, descriptions,
                                // types, and the expander copies the loaded playlist's id,
                                // subtitle, title, description, icon and author.
                                expandedPlaylist = expander.expand(tracks, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that lands during expand takes precedence over any playlist it
                    // built.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedBroadcastIntent = new Intent();
                        expandedBroadcastIntent.setAction("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedBroadcastIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedBroadcastIntent);
                        // Saving runs after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILENAME"));
            } else {
                if ("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.action.CANCEL".equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }
    }

    /**
     * Returns null unless the file loads without error and its age is within maxAge. For
     * example, with a max age of 86400000 and a file modified 25 hours ago, diff is 90000000, so
     * the result is STALE. A modification time in the future gives a negative diff, which is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is read before the file is loaded, so the time spent reading does not
                // count toward the file's age.
                long timeNow = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if ((!playlistFile.hasError()) && (playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.ERROR)) {
                    long diff = timeNow - playlistFile.lastModified;
                    if ((maxAge <= 0L) || ((diff >= 0L) && (diff <= maxAge))) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation, so it is notified even if the load is then
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to the ERROR_SAVING report at
        // the end.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // Marked SAVING so that a CANCEL arriving during the write sets it to CANCELLED.
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
                DataOutputStream outputStream = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name.
                    outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistFile.write(outputStream);
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
                } catch (IOException e) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
                    // Rethrown so that the outer catch skips the SAVED report and ends on
                    // ERROR_SAVING.
                    throw e;
                } finally {
                    // close runs even if flush throws. An exception from either one also reaches
                    // the outer catch, so a write already marked SAVED is still reported as
                    // ERROR_SAVING.
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                // Returning here is the only path that skips the ERROR_SAVING report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value. The stored value outlives the service, so getStatus reports the last phase written
     * even after the service has stopped.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.selretec.suaraburungkicau.Audio415941.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.selretec.suaraburungkicau.Audio415941.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored string does not name a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The extra overrides the one-day default that onHandleIntent would otherwise apply to a LOAD
     * intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.action.LOAD", null, context, Audio415941_PlaylistManager.class);
        loadIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Sends the status as it stands at the time of the call; the filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction("com.selretec.suaraburungkicau.Audio415941.PlaylistManager.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            errorBroadcastIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra("com.selretec.suaraburungkicau.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcastIntent);

    }

    /**
     * This prefix is shared by the action and broadcast strings only; the extra keys use a
     * different prefix without the Audio415941 segment.
     */
    public static String getActionPrefix() {
        return "com.selretec.suaraburungkicau.Audio415941.PlaylistManager.";
    }
}
