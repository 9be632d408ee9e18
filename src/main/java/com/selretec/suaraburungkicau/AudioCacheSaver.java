package com.selretec.suaraburungkicau;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name, and broadcasts
 * SAVED, CANCELLED (nothing registered under the name) or ERROR with FILENAME. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = AudioCacheSaver.class.getName().hashCode();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, notification(this));
    }

    /**
     * The notification that the saver and the updater show while they run in the foreground
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selretec.suaraburungkicau.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        String result = "SAVED";
        if (map == null)
            result = "CANCELLED";
        else {
            try {
                map.save(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.selretec.suaraburungkicau.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selretec.suaraburungkicau.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
