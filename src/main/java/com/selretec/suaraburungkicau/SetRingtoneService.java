package com.selretec.suaraburungkicau;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * the media store and makes it the default sound of that type. From Android 10 on the media store
 * keeps its own file paths: the row is made first, with the folder as its relative path, and the
 * audio is written through it. The screen starts it with the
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
            Uri uri;
            String name;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                name = getFileName(item);
                ContentValues values = getValues(name, item, type);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryForType(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try {
                        copy(item, folder, null, uri);
                    } catch (IOException e) {
                        getContentResolver().delete(uri, null, null);
                        throw e;
                    }
                }
            } else {
                File file = copyToSharedStorage(item, folder, type);
                name = file.getPath();
                try {
                    uri = addToMediaStore(file, item, type);
                } catch (IllegalArgumentException | SecurityException e) {
                    uri = null;
                }
            }
            if (uri == null) {
                broadcastError(type, "The media store did not take " + name);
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
        String name = getFileName(item);
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File file = new File(dir, name);
        copy(item, folder, file, null);
        return file;
    }

    private static String getFileName(AudioItem item) throws IOException {
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) throw new IOException("No file name in " + item.uri);
        return name;
    }

    /**
     * Writes the track's audio (the bundled asset, or the online file) to the file, or else to the
     * media store's row.
     */
    private void copy(AudioItem item, String folder, File file, Uri uri) throws IOException {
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
            out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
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
                if (file != null) file.delete();
            }
            if (in != null) in.close();
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Inserts the file into the audio table with the flag of its type.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = getValues(file.getName(), item, type);
        values.put(MediaStore.MediaColumns.DATA, path);

        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }

    // The title, type and flag of the type's row, for a file of the given name
    private static ContentValues getValues(String name, AudioItem item, int type) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(name)).toString());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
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
