package com.selretec.suaraburungkicau;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME and registers the map under that name with AudioCacheService.
 * Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the service was destroyed while reading, and
 * nothing was registered) or ERROR, with FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (destroyed)
                result = "CANCELLED";
            else
                AudioCacheService.registerCache(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.selretec.suaraburungkicau.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selretec.suaraburungkicau.extra.FILENAME", filename);
        broadcast.putExtra("com.selretec.suaraburungkicau.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.selretec.suaraburungkicau.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
