/*
 * Handles SET_DOWNLOADED: marks one uri's record in the named cache as downloaded, with its file
 * name and DOWNLOADED status, then writes that cache to its private file. A registered map is
 * updated in place, so its status callback fires and memory and disk agree; otherwise the file is
 * read, or a new map is started. The service stays in the foreground for the whole request and
 * ends with a local broadcast.
 */
package com.mivorio.dev476632.app478969;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered
 * under AUDIO_CACHE_FILENAME if there is one, else the file on disk. The file is written back and
 * SAVED (or ERROR) is broadcast with the downloader's AUTOPLAY extras carried along.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x41435502;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so this has to come before anything else
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));

        // Other actions only start and stop the foreground notification.
        if ("com.mivorio.dev476632.app478969.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.KEY");
            String path = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.PATH");

            Intent broadcastIntent = new Intent();
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.KEY", key);
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    if (getFileStreamPath(filename).exists()) {
                        cache = AudioCacheLoader.readCache(this, filename);
                    } else {
                        // No file yet: the first download recorded for this cache starts a new map
                        // with the default capacity.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                // Name before flag, each call locked on its own: a reader in between still sees
                // downloaded false, so hasFile cannot pair the flag with a stale name.
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                // Status goes last, so a status callback that looks up the record finds the name
                // and flag already set.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeCache(this, filename, cache);

                broadcastIntent.setAction("com.mivorio.dev476632.app478969.AudioCacheUpdater.broadcast.SAVED");
                broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.PATH", path);
                // The autoplay extras travel only with SAVED; ERROR carries just KEY.
                broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY", false));
                broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY_INTENT",
                        (Parcelable) intent.getParcelableExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY_INTENT"));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                broadcastIntent.setAction("com.mivorio.dev476632.app478969.AudioCacheUpdater.broadcast.ERROR");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }

        stopForeground(true);
    }
}
