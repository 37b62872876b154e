package com.pelberia.Trumpsong;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The cache's items by key (the URL), at most {@code size} of them. Past that the least recently
 * used item is dropped and, where its file is cached, the file is deleted. The saver and loader
 * services use a map on their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {
    /** Told when a dropped item's file was deleted, or could not be. */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean result);
    }

    /** A shared map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile DeleteCallback deleteCallback;
    volatile CacheApi.StatusListener statusListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    /** The item for key, added when the map does not hold it yet. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, "");
            put(item);
        }
        return item;
    }

    private void put(CacheItem item) {
        items.put(item.key, item);
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > size && eldest.hasNext()) {
            CacheItem dropped = eldest.next();
            eldest.remove();
            if (dropped.cached && dropped.path.length() > 0) {
                boolean result = new File(dropped.path).delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDelete(dropped.key, dropped.path, result);
                }
            }
        }
    }

    private void tellStatus(String key, CacheItem.Status status) {
        CacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.setStatus(key, status);
        }
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    /** The item's path, "" for a key that the map does not hold. */
    public synchronized String getPath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? "" : item.path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path == null ? "" : path;
    }

    /** The item for key, or an empty one. */
    public synchronized CacheItem get(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    /** The key whose item is stored at path, "" if none is. */
    public synchronized String getKey(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.length() > 0 && item.path.equals(path)) {
                return item.key;
            }
        }
        return "";
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        tellStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        tellStatus(key, status);
    }

    /** Adds other's items, replacing those of the same key. */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> merged = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                CacheItem copy = new CacheItem(item.key, item.path);
                copy.cached = item.cached;
                copy.status = item.status;
                copy.progress = item.progress;
                merged.add(copy);
            }
        }
        synchronized (this) {
            for (CacheItem item : merged) {
                put(item);
            }
        }
    }

    /** The folder that downloads go to, on external storage, named for the app's package. */
    public String getDirectory() {
        File directory = new File(Environment.getExternalStorageDirectory(),
                AudioCacheMap.class.getPackage().getName());
        return directory.getAbsolutePath();
    }

    /** A path in the download folder, one per URL, ending in the URL's file name. */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        String id = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name == null ? id : id + "_" + name).getAbsolutePath();
    }

    /** Writes the items to the app's private file filename, unless cancelled first. */
    public void save(Context context, String filename, Cancellable task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    if (task != null && task.isCancelled()) {
                        return;
                    }
                    array.put(new JSONObject()
                            .put("key", item.key)
                            .put("path", item.path)
                            .put("cached", item.cached)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the items of the app's private file filename into this map, until cancelled.
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    public void load(Context context, String filename, Cancellable task) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line);
            }
        }
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                if (task != null && task.isCancelled()) {
                    return;
                }
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"), object.getString("path"));
                item.cached = object.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                synchronized (this) {
                    put(item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
