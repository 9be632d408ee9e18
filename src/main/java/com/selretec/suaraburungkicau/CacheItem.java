package com.selretec.suaraburungkicau;

/**
 * One entry of an AudioCacheMap: whether the file of a key is in the cache, where it is, its
 * cache or play status and the value kept for it (the playback position).
 */
public class CacheItem {
    /**
     * Status of an entry, from queued for download to the play state of its track
     */
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /**
     * Whether the file of this entry is downloaded and present at localPath
     */
    public boolean cached;
    public CacheItemStatus status = CacheItemStatus.NONE;
    /**
     * Path of the file in the cache directory, empty while none is assigned
     */
    public String localPath = "";
    /**
     * The value set through AudioCacheMap.setValue
     */
    public int value;

    /**
     * A new entry that is not cached, has status NONE, no path and value 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
