package com.selretec.suaraburungkicau;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service keeps the audio cache map, loads and saves it through the audio cache loader
 * and saver, and keeps track of file downloads into the cache.
 */

public class AudioCacheService extends Service implements ItemStatusListener {
    /**
     * Filename of the current cache map
     */
    String currentFile = "";
    /**
     * Receivers of the loader, saver, updater and downloader broadcasts
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Android service notifier
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and shared by the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Local broadcast manager of this service
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Filenames of the cache being saved, the cache being loaded and the cache queued for loading
     */
    private String pendingSaveFile, pendingLoadFile, queuedLoadFile = "";
    /**
     * Cache maps registered by filename
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Delete status listener of this service
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        final public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Current instance of cache map of this service
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Times of the last change and the last save of the cache, and the start of the running save
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Number of downloads holding the foreground notification and keys of the pending downloads
     */
    private int activeDownloads;
    /**
     * Null when empty. Every removal that empties the set drops it, and addPendingDownload
     * recreates it, so readers check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Initialize AudioCacheService
     */
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. On older versions the builder's channel
        // id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the one in getNotificationBuilder. Otherwise
            // notifications on Android O and later go to a channel that does not exist and are not
            // shown.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Progress is posted many times per download, so the channel makes no sound, light or
            // vibration and stays off the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            // Creating a channel whose id already exists leaves its user settings as they are, so
            // repeating this on every onCreate changes nothing.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null cache, or the shared emptyCache instance, is replaced by a map of this service's
        // own before listeners are attached.
        if (cache == null || cache == AudioCacheMap.emptyCache)
            cache = new AudioCacheMap(deleteListener);
        // The cache field is initialised before cacheStatusListener, which is declared further
        // down. The listener is therefore still null there and has to be attached here.
        // deleteListener is declared above the cache field, so it is already set when that
        // initialiser runs.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered once. onDestroy unregisters it and clears the field.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.selretec.suaraburungkicau.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.selretec.suaraburungkicau.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.selretec.suaraburungkicau.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.selretec.suaraburungkicau.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.selretec.suaraburungkicau.FileDownloader.broadcast.ERROR");
            // A filter must list every category an incoming intent carries. Listing DEFAULT lets
            // broadcasts that add it, as this service's own do, still match.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.selretec.suaraburungkicau.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.selretec.suaraburungkicau.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.selretec.suaraburungkicau.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // pendingSaveFile starts as null, because the initialiser on its declaration
                // applies only to queuedLoadFile. The same holds for pendingLoadFile below.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.selretec.suaraburungkicau.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.selretec.suaraburungkicau.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.selretec.suaraburungkicau.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.selretec.suaraburungkicau.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                pendingLoadFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.selretec.suaraburungkicau.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.selretec.suaraburungkicau.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.selretec.suaraburungkicau.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Wait for this service to be bound.
     *
     * @param intent supplied intent to AudioCacheService
     * @return LocalBinder<AudioCacheService> LocalBinder object for this service
     */
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Called when all clients have unbound from this service
     *
     * @param intent supplied intent to AudioCacheService
     * @return boolean true to convert onUnbind into onRebind upon new binding
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handle AudioCacheService startup commands and cache saving
     *
     * @param intent  supplied startup intent to this service
     * @param flags   flags supplied
     * @param startId integer identifier of this service instance
     * @return int flags to indicate this service should not be restarted
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename;
        boolean onlyIfChanged;
        String action = intent.getAction();

        if (action.equals("com.selretec.suaraburungkicau.AudioCache.action.START")) {
            /**
             * Do nothing other than successfully start this service
             */
        } else if (action.equals("com.selretec.suaraburungkicau.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FILENAME");
            // A missing or empty filename falls back to the current cache file. If both are empty,
            // startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                    currentFile.length() > 0)
                filename = currentFile;
            onlyIfChanged = intent.getBooleanExtra("com.selretec.suaraburungkicau.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // something changed after the last completed save.
            if (onlyIfChanged == false || hasChanges())
                saveCache(filename);
        } else if (action.equals("com.selretec.suaraburungkicau.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                    currentFile.length() > 0)
                filename = currentFile;
            // The same fallback applies. startLoader ignores an empty name and the file already
            // loading.
            startLoader(filename);
        } else if (action.equals("com.selretec.suaraburungkicau.AudioCache.action.SET_ITEM")) {
            /**
             * Nothing to do for this action
             */
        } else if (action.equals("com.selretec.suaraburungkicau.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selretec.suaraburungkicau.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selretec.suaraburungkicau.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selretec.suaraburungkicau.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.selretec.suaraburungkicau.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FROM_URI");
            deleteCache(fromURI);
        }

        /**
         * Return int flags to indicate that this service should not be restarted after being
         * terminated
         */
        return Service.START_NOT_STICKY;
    }

    /**
     * A low memory warning event handler for this service without any memory freeing operations
     */
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Save the audio cache map to the file system if changed
     */
    private void saveIfChanged() {
        // Always saves to currentFile. If currentFile is empty or already being saved, startSaver
        // ignores the call.
        if (hasChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Save the audio cache map to the file system
     *
     * @param filename a string containing the audio cache filename
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Stop using the cache map of the given file when it is the current one. The map loses this
     * service's listeners and the shared empty map takes its place with no current file, so the
     * next switchCache starts from the registered map of its file or a new one. The map stays
     * registered, where a save started before and the updater still find it.
     *
     * @param filename a string containing the audio cache filename
     */
    final void closeCache(String filename) {
        if (filename != null && filename.equals(currentFile) && cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
            cache = AudioCacheMap.emptyCache;
            currentFile = "";
        }
    }

    /**
     * Start the audio cache saver with the given filename and cache map of this service
     *
     * @param filename a string containing the audio cache filename
     * @param map      an AudioCacheMap object to be saved
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Only one save per filename is in flight. A second request for the same file is dropped
        // until the saver reports SAVED, CANCELLED or ERROR, which clears pendingSaveFile. A
        // request for a different filename replaces pendingSaveFile, so only the latest save's
        // result is acted on.
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver's intent carries only the filename. The map goes into the static registry
            // under that name, so it stays reachable after this service drops it.
            registerCache(filename, map);
            intent.putExtra("com.selretec.suaraburungkicau.extra.FILENAME", filename);
            pendingSaveFile = filename;
            saveStartTime = System.currentTimeMillis();
            /**
             * Start the audio cache saver as a foreground service
             */
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Start the audio cache loader with the given filename
     *
     * @param filename a string containing the audio cache filename
     */
    final void startLoader(String filename) {
        // A request for the file already loading is dropped until a loader result for that file
        // clears pendingLoadFile.
        if (filename != null && filename.length() > 0 &&
                !filename.equals(pendingLoadFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.selretec.suaraburungkicau.extra.FILENAME", filename);
            pendingLoadFile = filename;
            /**
             * Start the audio cache loader
             */
            startService(intent);
            // Starting the queued file here consumes the queue entry, so the saver receiver does
            // not start it a second time.
            if (filename.equals(queuedLoadFile))
                queuedLoadFile = "";
        }
    }

    /**
     * Register an audio cache entry with the given key
     *
     * @param key   a string containing the audio cache filename
     * @param cache an AudioCacheMap object that will be used, or null to unregister the key
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        // Null or empty keys are ignored. The registry is static, so it outlives any one service
        // instance and is shared by all of them.
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            // A null map removes the key instead of being stored, since ConcurrentHashMap
            // rejects null values.
            if (cache != null)
                cacheRegistry.put(key, cache);
            else
                cacheRegistry.remove(key);
        }
    }

    /**
     * Get a registered cache from the given key
     *
     * @param key a string containing the audio cache filename
     * @return AudioCacheMap registered audio cache map
     */
    public static AudioCacheMap getRegisteredCache(String key) {
        // Returns null for an empty key, an unknown key, or before anything has been registered.
        if (key != null && key.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(key);
        return null;
    }

    /**
     * Switch the current service audio cache file
     *
     * @param filename    a string containing the audio cache filename
     * @param autoprocess whether the current cache is merged into the registered one
     */
    final void switchCache(String filename, boolean autoprocess) {
        AudioCacheMap registeredCache = getRegisteredCache(filename);

        // If nothing is registered, the current map is dropped rather than merged. An empty map is
        // registered under the filename and the loader is started for it. If a map is registered,
        // it takes over this service's listeners and, with autoprocess, absorbs the current map
        // before becoming current.
        if (registeredCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            registeredCache.deleteListener = deleteListener;
            registeredCache.statusListener = cacheStatusListener;
            // The identity check keeps a map from being merged into itself when the file is
            // already current.
            if (autoprocess && cache != null && registeredCache != cache)
                registeredCache.merge(cache);
            cache = registeredCache;
        }
        // currentFile changes in both branches. Download broadcasts tagged with the old file then
        // no longer count as sameCache.
        currentFile = filename;
    }

    /**
     * The cache has unsaved changes if it changed after the last save
     */
    private boolean hasChanges() {
        // Both times are wall-clock milliseconds and the test is strict. A change and a save
        // stamped in the same millisecond, for example both at 1000, count as no change. Both
        // start at 0, so a new service has no changes until something is touched.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A class that waits to receive file loading events from an audio cache loader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles the broadcasts of the audio cache loader and reports the results
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selretec.suaraburungkicau.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    /**
                     * A cache loaded for merging is merged into the current one and then deleted
                     */
                    if (intent.getBooleanExtra("com.selretec.suaraburungkicau.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            AudioCacheMap existingCache = getRegisteredCache(filename);

                            if (existingCache != null) {
                                existingCache.deleteListener = deleteListener;
                                existingCache.statusListener = cacheStatusListener;
                                if (existingCache != cache && cache != null)
                                    existingCache.merge(cache);
                                cache = existingCache;
                                // From here the same map is registered under currentFile. The
                                // entry under filename is removed below, so only the current name
                                // refers to it.
                                registerCache(currentFile, cache);

                                File cachedFile = getFileStreamPath(filename);
                                String cachedPath = cachedFile.getAbsolutePath();

                                // The delete runs in the background and its result is ignored. The
                                // not-found mark is set whether or not the file goes away.
                                if (cachedFile.exists())
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        public final void onDeleted(boolean result) {
                                        }
                                    }).execute(cachedPath);
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(filename);
                                merged = true;
                            }
                        }

                        /**
                         * Mark the cache as changed so that it gets saved
                         */
                        if (merged) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // to currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(pendingLoadFile)) {
                        // Only reached when the loaded file is the one loading, as the other
                        // loader results are. It becomes the current file, also when the load came
                        // from LOAD_CACHE before any file was current. With autoprocess, whatever
                        // the current map gathered while loading is merged into the loaded one.
                        switchCache(filename, true);
                        if (filename.equals(queuedLoadFile))
                            queuedLoadFile = "";
                        // The merged map differs from the file on disk, so it is marked changed to
                        // be saved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.selretec.suaraburungkicau.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FILENAME");
                // Results for a file other than the one loading are ignored, so a stale loader
                // cannot clear a newer pendingLoadFile.
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);
                    pendingLoadFile = "";
                }
            } else if ("com.selretec.suaraburungkicau.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FILENAME");

                // A missing merge source only gets its not-found mark. Nothing is waiting on it,
                // so no error is broadcast.
                if (intent.getBooleanExtra("com.selretec.suaraburungkicau.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            } else if ("com.selretec.suaraburungkicau.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FILENAME");

                // Errors while loading a merge source are not reported.
                if (intent.getBooleanExtra("com.selretec.suaraburungkicau.extra.MERGE_AND_DELETE", false) == false &&
                        filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * A class that waits to receive file saving events from an audio cache saver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles the broadcasts of the audio cache saver and reports the results
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selretec.suaraburungkicau.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FILENAME");
                // A result for a filename other than pendingSaveFile belongs to a superseded save
                // and is ignored.
                if (filename != null && filename.equals(pendingSaveFile)) {
                    /**
                     * Mark the cache as saved as of the save's start, so changes made while it
                     * ran still count as unsaved
                     */
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    pendingSaveFile = "";
                    // Whatever the outcome, a load queued behind this save starts once the save
                    // ends. The CANCELLED and ERROR branches do the same.
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.selretec.suaraburungkicau.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.selretec.suaraburungkicau.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * A class that waits to receive file downloading events from a file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the broadcasts of the file downloader, updates the cache and the download
         * notification and reports the results
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // enqueueDownload sends currentFile under this extra. sameCache tells whether the
            // download belongs to the file that is current now, since switchCache may have changed
            // it meanwhile.
            String downloadCacheFile = intent.getStringExtra("com.selretec.suaraburungkicau.extra.AUDIO_CACHE_FILENAME");
            boolean sameCache = downloadCacheFile != null && downloadCacheFile.equals(currentFile);

            /**
             * Handle download in progress messages
             */
            if ("com.selretec.suaraburungkicau.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FROM_URI");
                // A download made for another cache file is still acted on here if the current map
                // has an entry with the same key.
                if (fromPath != null && fromPath.length() > 0 &&
                        (sameCache || cache.hasEntry(fromPath))) {
                    String toPath = intent.getStringExtra("com.selretec.suaraburungkicau.extra.TO_PATH");
                    cache.setStatus(fromPath, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingDownload(fromPath);
                    broadcastDownloading(fromPath, toPath);
                }
            }

            /**
             * Handle download successful messages
             */
            if ("com.selretec.suaraburungkicau.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // This branch starts with a plain if, not an else-if, after the DOWNLOADING
                // branch. The action strings differ, so at most one branch still runs.
                String fromPath = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (sameCache || cache.hasEntry(fromPath)) {
                        String toPath = intent.getStringExtra("com.selretec.suaraburungkicau.extra.TO_PATH");
                        cache.setFlag(fromPath, true);
                        cache.setStatus(fromPath, CacheItem.CacheItemStatus.DOWNLOADED);
                        /**
                         * Send the autoplay intent if autoplay was requested
                         */
                        if (intent.getBooleanExtra("com.selretec.suaraburungkicau.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selretec.suaraburungkicau.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled autoplay target only means nothing is played;
                                    // the download is still recorded.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the key is removed below, because isDownloadPending is
                        // false afterwards and a download for another cache would then not release
                        // its foreground hold.
                        boolean updateNotifications = sameCache || isDownloadPending(fromPath);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromPath, toPath);
                        if (updateNotifications) {
                            // Each finished download releases one hold on the foreground state. At
                            // zero the cache is saved if changed and the notification is removed.
                            // Clamping at 0 stops extra end messages from driving the count
                            // negative. The CANCELLED, ERROR and updater branches follow the same
                            // rule.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is handed to AudioCacheUpdater.
                    // This also runs when the current map has the same key and was already updated
                    // above.
                    if (sameCache == false) {
                        String toPath = intent.getStringExtra("com.selretec.suaraburungkicau.extra.TO_PATH");
                        if (downloadCacheFile != null && downloadCacheFile.isEmpty() == false) {
                            if (fromPath != null && fromPath.isEmpty() == false) {
                                if (toPath != null && toPath.isEmpty() == false) {
                                    Intent registerIntent = new Intent("com.selretec.suaraburungkicau.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    // Every downloader extra is passed on, including AUTOPLAY and
                                    // AUTOPLAY_INTENT. The cache filename, key and path are then
                                    // set explicitly.
                                    if (intent != null)
                                        registerIntent.putExtras(intent.getExtras());
                                    registerIntent.putExtra("com.selretec.suaraburungkicau.extra.AUDIO_CACHE_FILENAME", downloadCacheFile);
                                    registerIntent.putExtra("com.selretec.suaraburungkicau.extra.KEY", fromPath);
                                    registerIntent.putExtra("com.selretec.suaraburungkicau.extra.PATH", toPath);
                                    // Started as a foreground service like the saver. On Android O
                                    // and later it has to call startForeground promptly.
                                    ContextCompat.startForegroundService(AudioCacheService.this, registerIntent);
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Handle download progress messages
             */
            else if ("com.selretec.suaraburungkicau.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromPath = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 &&
                        (sameCache || cache.hasEntry(fromPath))) {
                    // Missing byte counts default to 0. Both are narrowed to int for the progress
                    // bar, which holds values up to 2,147,483,647 bytes.
                    long progress = intent.getLongExtra("com.selretec.suaraburungkicau.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.selretec.suaraburungkicau.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.selretec.suaraburungkicau.extra.TO_PATH");
                    String filename = "";

                    /**
                     * Take the file name after the last path separator
                     */
                    if (toPath != null) {
                        // '/' is looked for first, and '\\' only when there is no '/'. For
                        // example, "dir/sub/a.mp3" gives "a.mp3". A path with no separator is used
                        // whole, and a null path leaves the text empty.
                        int indexOfLastSlash = toPath.lastIndexOf('/');
                        if (indexOfLastSlash < 0)
                            indexOfLastSlash = toPath.lastIndexOf('\\');

                        if (indexOfLastSlash >= 0)
                            filename = toPath.substring(indexOfLastSlash + 1);
                        else
                            filename = toPath;
                    }

                    Notification download = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false).build();
                    // Uses the same id as startForeground in enqueueDownload. The progress
                    // therefore replaces the foreground notification instead of adding a second
                    // one.
                    notificationManager.notify(R.id.audio_download_notification, download);
                }
            }
            /**
             * Handle download cancelled messages
             */
            else if ("com.selretec.suaraburungkicau.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 &&
                        (sameCache || cache.hasEntry(fromPath))) {
                    cache.setStatus(fromPath, CacheItem.CacheItemStatus.CANCELLED);
                    if (sameCache || isDownloadPending(fromPath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            /**
             * Handle download error messages
             */
            else if ("com.selretec.suaraburungkicau.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 &&
                        (sameCache || cache.hasEntry(fromPath))) {
                    cache.setStatus(fromPath, CacheItem.CacheItemStatus.ERROR);
                    String message = intent.getStringExtra("com.selretec.suaraburungkicau.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        broadcastErrorMessage(message);
                    else broadcastError();
                    if (sameCache || isDownloadPending(fromPath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater for downloads handed to it by
     * FileDownloaderReceiver, and releases the matching foreground hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the broadcasts of the audio cache updater, which records downloads
         * made for other caches, and reports the results
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selretec.suaraburungkicau.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.selretec.suaraburungkicau.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.selretec.suaraburungkicau.extra.PATH");
                    if (intent.getBooleanExtra("com.selretec.suaraburungkicau.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.selretec.suaraburungkicau.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key this service still counts lowers activeDownloads. A DOWNLOADED
                    // broadcast goes out either way.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(key, path);
                }
            } else if ("com.selretec.suaraburungkicau.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selretec.suaraburungkicau.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.selretec.suaraburungkicau.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selretec.suaraburungkicau.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles cache status change requests from the cache.
     * A status change also triggers a change in lastChangeTime
     */
    private ItemStatusListener.ItemStatusCallback cacheStatusListener = new ItemStatusListener.ItemStatusCallback() {
        // Every status change stamps lastChangeTime, so hasChanges turns true and the next
        // saveIfChanged writes the map.
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            /**
             * Broadcast status change events to all registered receivers
             */
            Intent intent = new Intent();
            intent.setAction("com.selretec.suaraburungkicau.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name string.
            intent.putExtra("com.selretec.suaraburungkicau.extra.STATUS", status.name());
            intent.putExtra("com.selretec.suaraburungkicau.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };
    private ItemStatusListener.ItemStatusCallback statusListener;

    /**
     * Keys whose downloads this service counts in activeDownloads. The set is recreated on first
     * use after being dropped as empty.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isDownloadPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Downloads key into the current cache without overwrite or autoplay. The return value is as
     * in enqueueDownload.
     */
    public final boolean download(String key) {
        return enqueueDownload(key, false, false, null);
    }

    public final boolean deleteCache(final String key) {
        /**
         * Only cached entries are deleted
         */
        if (cache != null && key != null && key.length() > 0 &&
                cache.isCached(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                /**
                 * Delete file on a background thread
                 */
                File file = new File(path);
                // With the file present, the flag and status are reset only after the background
                // delete succeeds. With the file already gone they are reset at once and no
                // DELETED broadcast is sent.
                if (file.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteCallback() {
                                public final void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        cache.setFlag(key, false);
                                        cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    fileDeleteTask.execute(path);
                } else {
                    cache.setFlag(key, false);
                    cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        /**
         * Prepare the shared download notification once
         */
        if (notificationBuilder == null) {
            // The channel id must match the one created in onCreate. Alerting only once keeps
            // progress updates silent, and ongoing keeps the notification from being swiped away
            // while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Queues a download of key into the current cache. Returns true when the key is already
     * pending, already cached with its file present, or handed to FileDownloader. Returns false
     * when there is no cache or key, or no network is available.
     */
    public final boolean enqueueDownload(String key, boolean overwrite,
                                         boolean autoplay, PendingIntent autoplayIntent) {
        /**
         * Do not re-enqueue a download that's already being done.
         */
        if (isDownloadPending(key))
            return true;

        /**
         * Nothing can be downloaded without a cache or a key
         */
        if (cache == null || key == null || key.length() == 0)
            return false;

        /**
         * If the file is already cached and is not to be overwritten, report it as already in cache
         */
        if (overwrite == false && cache.isCached(key)) {
            String currentPath = cache.getPath(key);
            File file = new File(currentPath);
            // An entry flagged as cached whose file is gone falls through and is downloaded again.
            if (file.exists()) {
                cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.selretec.suaraburungkicau.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.selretec.suaraburungkicau.extra.FROM_URI", key);
                intent.putExtra("com.selretec.suaraburungkicau.extra.TO_PATH", currentPath);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        /**
         * No network? Do not continue with this download, and return false immediately
         */
        if (NetworkUtil.isNetworkAvailable() == false)
            return false;

        /**
         * Set the status of this Cache Item to 'QUEUED' and assign a path to this download file
         */
        cache.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
        // The cache directory is created before a path is generated in it; an existing directory
        // is left as it is.
        new File(cache.getDirectory()).mkdirs();
        String path = cache.generatePath(key);
        // The generated path is stored in the entry first and then read back for the intent, so
        // both hold the same value.
        cache.setPath(key, path);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.FROM_URI", key);
        downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.TO_PATH", cache.getPath(key));
        downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.AUTOPLAY", autoplay);
        // Tags the download with the current file. FileDownloaderReceiver compares this tag with
        // currentFile when results come back.
        downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.AUTOPLAY_INTENT", autoplayIntent);

        /**
         * The downloader never overwrites an existing file
         */
        downloadIntent.putExtra("com.selretec.suaraburungkicau.extra.OVERWRITE", false);

        /**
         * Reject HTML responses as they are not audio files
         */
        ArrayList<String> invalidMimeTypes = new ArrayList<String>();
        invalidMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.selretec.suaraburungkicau.extra.UNACCEPTABLE_MIME_TYPES",
                invalidMimeTypes);

        /**
         * Put the service in the foreground with the download notification
         */
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        // The shared builder still holds the last progress file name, so the text is cleared
        // before the foreground notification is shown.
        Notification notification = notificationBuilder.setContentText("").build();
        // Raised only for a download handed to FileDownloader. The receivers count it down as
        // each pending key ends.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(downloadIntent);
        // The key becomes pending after startService. LocalBroadcastManager delivers on the main
        // thread, so a call made on the main thread returns before the downloader's first
        // broadcast is handled, and that broadcast finds the key pending.
        addPendingDownload(key);
        return true;
    }

    /**
     * The broadcast helpers below send local broadcasts with the DEFAULT category. FROM_URI
     * carries the cache key and TO_PATH the file path.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.selretec.suaraburungkicau.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selretec.suaraburungkicau.extra.FROM_URI", key);
        intent.putExtra("com.selretec.suaraburungkicau.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.selretec.suaraburungkicau.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selretec.suaraburungkicau.extra.FROM_URI", key);
        intent.putExtra("com.selretec.suaraburungkicau.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.selretec.suaraburungkicau.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selretec.suaraburungkicau.extra.FROM_URI", key);
        intent.putExtra("com.selretec.suaraburungkicau.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selretec.suaraburungkicau.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selretec.suaraburungkicau.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selretec.suaraburungkicau.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selretec.suaraburungkicau.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selretec.suaraburungkicau.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selretec.suaraburungkicau.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selretec.suaraburungkicau.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selretec.suaraburungkicau.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.selretec.suaraburungkicau.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selretec.suaraburungkicau.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selretec.suaraburungkicau.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.selretec.suaraburungkicau.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selretec.suaraburungkicau.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Without a cache an empty item is returned rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasCacheEntry(String key) {
        if (cache != null)
            return cache.hasEntry(key);
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null)
            return cache.isCached(key);
        return false;
    }

    /**
     * The setters do nothing once onDestroy has cleared the cache.
     */
    public final void setItemFlag(String key, boolean cached) {
        if (cache != null)
            cache.setFlag(key, cached);
    }

    public final void setItemValue(String key, int value) {
        if (cache != null)
            cache.setValue(key, value);
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    /**
     * Returns an empty string, not null, when there is no cache.
     */
    public final String getItemPath(String key) {
        if (cache != null)
            return cache.getPath(key);
        return "";
    }

    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing pendingSaveFile lets the final save below start even while a save of the
            // same file is still running.
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        /**
         * Save the cache one last time before terminating this service if it changed
         */
        saveIfChanged();

        /**
         * Remove all listeners of the cache to enable the garbage collector to
         * assist in deciding if it is to be removed from memory
         */
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // The map can stay reachable through the static registry, where startSaver put it.
        cache = null;

        super.onDestroy();
    }

    /**
     * Allow for a custom action when a task of this app is removed
     *
     * @param intent the intent that was used to launch the removed task
     */
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Observe whether the given cache has been marked not-found
     *
     * @param context  the application context
     * @param fileName the current file name in use
     * @return true if marked otherwise false
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        // fileName must not be null. Marks live in the preferences file named after this class,
        // under "notfound_" followed by the file name.
        if (fileName.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                            Context.MODE_PRIVATE);
            if (preferences != null)
                return preferences.getBoolean("notfound_" +
                        fileName, false);
        }
        return false;
    }

    /**
     * Add a not-found mark for the given file
     *
     * @param context  the application Context
     * @param fileName the file name to add marker to
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                            Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean("notfound_" + fileName,
                            true);
                    // apply writes to disk in the background, while isMarkedNotFound sees the mark
                    // at once through the in-memory preferences.
                    preferencesEditor.apply();
                }
            }
        }
    }
}
