package com.evnelia.moba.ml.yuassana;

/**
 * The cache service as the screens hold it; implemented by {@link AudioCacheService}.
 */
interface CacheSession {
    /** Told of every change of an entry of an {@link AudioCacheMap}. */
    interface StatusListener {
        /**
         * key is the entry's source uri, the same value as CacheItem.fileName.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
