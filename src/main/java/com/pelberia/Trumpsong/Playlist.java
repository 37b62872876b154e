package com.pelberia.Trumpsong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, type and metadata, and its tracks in order.
 */
public class Playlist {
    public final String id;
    public final String type;
    public final String title;
    public final String description;
    public final String author;
    public final String imageUri;
    public final List<AudioItem> tracks;

    private Playlist(String id, String type, String title, String description, String author,
                     String imageUri, List<AudioItem> tracks) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.author = author;
        this.imageUri = imageUri;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /** The playlist that the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist.id, loader.playlist.type, loader.playlist.title,
                loader.playlist.description, loader.playlist.author, loader.playlist.imageUri,
                loader.playlist.tracks);
    }

    private static String text(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name, null);
    }

    /**
     * Reads a playlist from a file of the app's private files, or writes one there, as JSON with
     * the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            STARTED,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState state = LoadState.STARTED;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves pl. */
        public PlaylistLoader(Playlist pl) {
            playlist = pl;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the playlist file filename. The state ends FINISHED, FAILED for content that it
         * cannot read, or stays CANCELLED once cancelled.
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    text.append(line);
                }
            }
            try {
                JSONObject object = new JSONObject(text.toString());
                JSONArray array = object.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new AudioItem(text(track, "title"), text(track, "path"),
                            text(track, "description"), text(track, "type")));
                }
                long savedAt = object.getLong("timestamp");
                playlist = new Playlist(text(object, "id"), text(object, "type"),
                        text(object, "title"), text(object, "description"),
                        text(object, "author"), text(object, "imageUri"), tracks);
                timestamp = savedAt;
                if (!isCancelled()) {
                    state = LoadState.FINISHED;
                }
            } catch (JSONException e) {
                if (!isCancelled()) {
                    state = LoadState.FAILED;
                }
            }
        }

        /** Writes the playlist given to this loader to filename, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("path", item.path)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                JSONObject object = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("type", playlist.type)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("imageUri", playlist.imageUri)
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with the given id, type and metadata from arrays of track files, titles,
     * descriptions and types.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            STARTED,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public volatile ExpandState state = ExpandState.STARTED;
        public String title;
        public String description;
        public String author;
        public String imageUri;
        private final String id;
        private final String type;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String type) {
            this.id = id;
            this.type = type;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /** Adds one track per file; where another array is shorter, its value is "". */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpandState.STARTED) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.FINISHED;
            return new Playlist(id, type, title, description, author, imageUri, tracks);
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
