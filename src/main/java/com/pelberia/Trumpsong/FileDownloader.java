/*
 * Requests queue on the IntentService's single worker thread and run one after another; each is
 * checked, fetched over HttpURLConnection and streamed to disk. The cancelled flag is shared
 * between onDestroy on the main thread and the copy loop on the worker. Results leave only as
 * local broadcasts built by broadcast(), which carry the default category, so a receiver's filter
 * must list that category to match.
 */
package com.pelberia.Trumpsong;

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

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH on the worker thread. It broadcasts DOWNLOADING when
 * it starts, PROGRESS now and then as bytes arrive, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or
 * CANCELLED. Every broadcast carries the request's extras, so AudioCacheService can tell which
 * cache file and autoplay request a result belongs to.
 */
public class FileDownloader extends IntentService {

    /** The least time between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Set in onCreate, which runs before any onHandleIntent, so the worker can always send through
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onDestroy writes it on the main thread while the worker reads it between
     * buffers.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising the flag before super.onDestroy lets a running copy loop stop at its next buffer
        // and delete the partial file.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Every extra of the request is copied in, so a receiver can match the result to its URL and
     * path; a request with no extras gives a broadcast with none.
     */
    private Intent broadcast(Intent intent, String action) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        return broadcast;
    }

    private void broadcastError(Intent intent, String message) {
        broadcastManager.sendBroadcast(broadcast(intent, BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A null or empty URL or path ends with ERROR before any DOWNLOADING broadcast, so a
        // receiver can get ERROR without a start.
        if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        broadcastManager.sendBroadcast(broadcast(intent, BROADCAST_DOWNLOADING));

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; a code of 400 or more ends with ERROR and writes
            // no file, while any lower code goes on to the body.
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                broadcastError(intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared: "Audio/MPEG; charset=x" is cut at ';', trimmed and
            // lowercased to "audio/mpeg" before the lookup, so the list must hold lowercase types.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + contentType + " for " + fromUri);
                return;
            }

            // getContentLength gives -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long received = 0;
            // Starting the clock here means the first PROGRESS goes out only after 500 ms of
            // copying, so a short download may send none.
            long lastProgress = System.currentTimeMillis();
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read returns, so a cancel during a blocking read takes
                    // effect only once that read completes.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastManager.sendBroadcast(broadcast(intent, BROADCAST_PROGRESS)
                                .putExtra(EXTRA_PROGRESS_BYTES, received)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // A cancelled copy leaves a partial file, which is deleted before CANCELLED is sent.
            if (cancelled) {
                file.delete();
                broadcastManager.sendBroadcast(broadcast(intent, BROADCAST_CANCELLED));
                return;
            }
            broadcastManager.sendBroadcast(broadcast(intent, BROADCAST_DOWNLOADED));
        } catch (IOException | ClassCastException e) {
            e.printStackTrace();
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every path out of the try, early returns included, so the connection is
            // always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each action is this prefix plus its state name, so the actions differ only in the last part.
     */
    private static final String BROADCAST = "com.pelberia.Trumpsong.FileDownloader.broadcast.";
    static final String BROADCAST_DOWNLOADING = BROADCAST + "DOWNLOADING";
    static final String BROADCAST_PROGRESS = BROADCAST + "PROGRESS";
    static final String BROADCAST_DOWNLOADED = BROADCAST + "DOWNLOADED";
    static final String BROADCAST_CANCELLED = BROADCAST + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    private static final String EXTRA = "com.pelberia.Trumpsong.extra.";
    static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA + "UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = EXTRA + "TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";
}
