package com.melrevik.nasthmaninatyadaf;

/**
 * State of the audio cache, keyed by the audio URI: whether a file is cached, where it is, and
 * what is being done with the item.
 */
public interface CacheStore {

    /**
     * Told of every status that is set.
     */
    interface CacheListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setListener(CacheListener listener);

    boolean contains(String key);

    /**
     * The item for the key, or CacheItem.empty() when the key is unknown.
     */
    CacheItem getItem(String key);

    CacheItem.CacheStatus getStatus(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirPath();

    /**
     * A path in the cache folder for the key's file.
     */
    String generatePath(String key);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setStatusProgress(String key, int progress, CacheItem.CacheStatus status);

    void setProgress(String key, int progress);

    void setPath(String key, String path);

    void setCached(String key, boolean cached);
}
