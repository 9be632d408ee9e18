package com.selretec.suaraburungkicau;

/**
 * Implemented by the holders of a cache map that hear of its status changes through an
 * ItemStatusCallback.
 */
public interface ItemStatusListener {
    /**
     * Told by AudioCacheMap.setStatus when the status of an entry changes.
     */
    interface ItemStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
