package com.mivorio.dev476632.app478969;

import android.content.Context;

/**
 * The cache record of one audio file, keyed by its uri in AudioCacheMap.
 */
public class CacheItem {

    public enum Status {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    /**
     * The name of the file inside the cache folder; "" while none is stored.
     */
    public String fileName = "";
    public Status status = Status.NONE;
    /**
     * The saved playback position in milliseconds.
     */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
