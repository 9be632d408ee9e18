package com.selretec.suaraburungkicau;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME and saves it. The map registered under that name is used when there is
 * one, else the saved file. Broadcasts SAVED, CANCELLED (no such cache) or ERROR with the extras
 * it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = AudioCacheUpdater.class.getName().hashCode();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.selretec.suaraburungkicau.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.selretec.suaraburungkicau.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selretec.suaraburungkicau.extra.KEY");
        String path = intent.getStringExtra("com.selretec.suaraburungkicau.extra.PATH");
        String result = "SAVED";
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        try {
            if (map == null)
                map = AudioCacheMap.load(this, filename);
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        if (map != null) {
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            try {
                map.save(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.selretec.suaraburungkicau.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
