package com.selretec.suaraburungkicau;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time on the worker thread, and reports through
 * local broadcasts that carry back the extras of the download's intent: DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE).
 *
 * The file is written to TO_PATH + ".part" and renamed when complete, so a file at TO_PATH is
 * always whole. The action CANCEL (FROM_URI, TIMESTAMP) cancels each download of FROM_URI whose
 * TIMESTAMP is not later than the cancel's: the running one stops and queued ones are dropped.
 */
public class FileDownloader extends IntentService {
    static final String EXTRA = "com.selretec.suaraburungkicau.extra.";
    static final String BROADCAST = "com.selretec.suaraburungkicau.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.selretec.suaraburungkicau.FileDownloader.action.CANCEL";

    /**
     * Time of the last cancel of each address
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel takes effect here on the main thread, so it reaches the running download at once.
     * It is then queued like every intent, which keeps the service's stop bookkeeping right.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP",
                        System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " for " + uri);
                return;
            }
            String mimeType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (mimeType != null && refused != null) {
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    broadcastError(intent, "Refused content type " + mimeType + " for " + uri);
                    return;
                }
            }

            long total = connection.getContentLength();
            long step = total > 0 ? Math.max(total / 100, 1) : 256 * 1024;
            long received = 0, reported = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    if (received - reported >= step) {
                        reported = received;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", received);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                part.delete();
                broadcastError(intent, "Unable to write " + toPath);
            } else
                broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            part.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * A broadcast of the given kind with the extras of the download's intent
     */
    private Intent result(Intent request, String kind) {
        Intent intent = new Intent(BROADCAST + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        return intent;
    }

    private void broadcast(Intent request, String kind) {
        send(result(request, kind));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
