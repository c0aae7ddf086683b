package com.mivorio.dev476632.app478969;

/**
 * Answers the cache status of an audio file, keyed by its uri.
 */
public interface CacheStatusListener {

    int getProgress(String file);

    CacheItem.Status getStatus(String file);

    interface StatusCallback {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
