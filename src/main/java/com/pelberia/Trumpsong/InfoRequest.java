/*
 * A request runs in three steps: start spawns a plain thread, read opens the file with
 * MediaMetadataRetriever and pulls three tags, and each answer is posted through a Handler on the
 * main looper. Each request creates its own retriever and releases it whatever the outcome.
 */
package com.pelberia.Trumpsong;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads a local file's tags off the main thread and answers on the main thread: onResponse with
 * what it read, or onError with -1 when the file cannot be opened and -3 when reading fails.
 */
public class InfoRequest {
    public interface Listener {
        void onResponse(InfoResponse response);

        void onError(String message, int code);
    }

    private final String path;
    private final Listener listener;
    /**
     * Bound to the main looper rather than the caller's, so start may be called from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public InfoRequest(String path, Listener listener) {
        this.path = path;
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "InfoRequest").start();
    }

    private void read() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(path);
            } catch (RuntimeException e) {
                // String.valueOf turns a null exception message into the text "null", so the
                // listener never receives null.
                answerError(String.valueOf(e.getMessage()), -1);
                return;
            }
            try {
                // extractMetadata returns null for a tag the file lacks, so any field of the
                // TrackInfo may be null.
                final TrackInfo info = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(new InfoResponse(info));
                    }
                });
            } catch (RuntimeException e) {
                answerError(String.valueOf(e.getMessage()), -3);
            }
        } finally {
            // release may itself throw; catching it here keeps that from escaping the thread after
            // an answer was already posted.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void answerError(final String message, final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(message, code);
            }
        });
    }
}
