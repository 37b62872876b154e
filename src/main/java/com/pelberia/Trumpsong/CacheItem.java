package com.pelberia.Trumpsong;

/**
 * One cached file: the URL it comes from (its key), where it is stored, whether it is there, and
 * how its download stands.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    public String path;
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public CacheItem(String key, String path) {
        this.key = key;
        this.path = path;
    }

    /** An item with no key or path, for a key that the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem("", "");
    }
}
