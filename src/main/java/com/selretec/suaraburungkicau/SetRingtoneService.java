package com.selretec.suaraburungkicau;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, registers the copy with
 * the media store and makes it the default sound of that type. The screen starts it with the
 * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras; the result goes out as the local broadcast
 * RINGTONE_SET (with RINGTONE_TYPE and RINGTONE_URI) or ERROR (with RINGTONE_TYPE and
 * ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.selretec.suaraburungkicau.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.selretec.suaraburungkicau.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.selretec.suaraburungkicau.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = "com.selretec.suaraburungkicau.SetRingtoneService.RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = "com.selretec.suaraburungkicau.SetRingtoneService.ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = "com.selretec.suaraburungkicau.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.selretec.suaraburungkicau.SetRingtoneService.ERROR";

    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            File file = copyToSharedStorage(item, folder, type);
            Uri uri;
            try {
                uri = addToMediaStore(file, item, type);
            } catch (IllegalArgumentException | SecurityException e) {
                // A media store that keeps its own file paths (Android 10 on) refuses the row.
                uri = null;
            }
            if (uri == null) {
                broadcastError(type, "The media store did not take " + file.getPath());
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent setIntent = new Intent(BROADCAST_RINGTONE_SET);
            setIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
            setIntent.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            broadcastManager.sendBroadcast(setIntent);
        } catch (IOException e) {
            broadcastError(type, e.toString());
        }
    }

    /**
     * Writes the track's audio into the public folder of the type, named after the track's file
     * (a bundled file's name, or the last path segment of an online file's address).
     */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) throw new IOException("No file name in " + item.uri);

        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File file = new File(dir, name);

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            out = null;
        } finally {
            // Still open: the copy broke off, and the partial file is not left behind. A copy made
            // earlier is kept when the source could not be opened at all.
            if (out != null) {
                out.close();
                file.delete();
            }
            if (in != null) in.close();
            if (connection != null) connection.disconnect();
        }
        return file;
    }

    /**
     * Inserts the file into the audio table with the flag of its type.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }

    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void broadcastError(int type, String message) {
        Intent errorIntent = new Intent(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
