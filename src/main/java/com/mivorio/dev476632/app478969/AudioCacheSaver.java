package com.mivorio.dev476632.app478969;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, then reports SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x41435301;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification shared by the services that AudioCacheService starts with
     * startForegroundService; its channel "audio_cache" is created by AudioCacheService.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        byte[] data = cache.toJson().toString().getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so this has to come before anything else
        startForeground(NOTIFICATION_ID, buildNotification(this));

        String filename = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action;
        if (cache == null) {
            action = "com.mivorio.dev476632.app478969.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                writeCache(this, filename, cache);
                action = "com.mivorio.dev476632.app478969.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = "com.mivorio.dev476632.app478969.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        stopForeground(true);
    }
}
