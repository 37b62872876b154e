package com.pelberia.Trumpsong;

/**
 * What a file cache offers its clients.
 */
public interface CacheApi {
    /** Told of every status change of a cached item. */
    interface StatusListener {
        void setStatus(String filename, CacheItem.Status status);
    }
}
