package com.melrevik.nasthmaninatyadaf;

/**
 * What the cache knows about one audio URI.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    /** The file at path holds the whole download. */
    public boolean cached;
    public int progress;
    public String path = "";

    /**
     * The shared item returned for unknown keys. Read it, never change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
