/*
 * Loads a JSON cache file from the app's private storage into an AudioCacheMap on the
 * IntentService worker thread and registers it with AudioCacheService under its file name.
 * readCache is shared with AudioCacheUpdater. Each request ends in exactly one local broadcast
 * that echoes both extras, so a receiver can match the answer to its request.
 */
package com.mivorio.dev476632.app478969;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private file named by FILENAME into an AudioCacheMap, registers it with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is only echoed
 * back; the merge itself is done by AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The whole file is buffered in 8 KB reads before parsing; try-with-resources closes the
        // stream even when a read fails.
        try (FileInputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                data.write(buffer, 0, read);
            }
        }
        // Decoded as UTF-8, the charset AudioCacheSaver.writeCache writes; text that is not one
        // JSON object throws JSONException.
        JSONObject json = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
        // No delete listener, so files deleted by evictions from this map are not reported.
        return AudioCacheMap.fromJson(json, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev476632.app478969.extra.MERGE_AND_DELETE", false);

        String action;
        // Checked first so that a missing file gives FILE_NOT_FOUND instead of an IOException
        // reported as ERROR.
        if (!getFileStreamPath(filename).exists()) {
            action = "com.mivorio.dev476632.app478969.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // putCache runs only after a complete parse, so a failed read registers nothing.
                AudioCacheService.putCache(filename, readCache(this, filename));
                action = "com.mivorio.dev476632.app478969.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = "com.mivorio.dev476632.app478969.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
