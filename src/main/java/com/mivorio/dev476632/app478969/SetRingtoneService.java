package com.mivorio.dev476632.app478969;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores an audio item as the ringtone, notification sound or alarm sound. The audio is copied to
 * the app's external files folder for that kind of sound, then set as the default. The result is
 * broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev476632.app478969.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev476632.app478969.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev476632.app478969.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_AUDIO_URI = "com.mivorio.dev476632.app478969.SetRingtoneService.AUDIO_URI";
    static final String ACTION_RINGTONE_SET = "com.mivorio.dev476632.app478969.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.mivorio.dev476632.app478969.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        if (item != null) {
            File copy = copyToSoundFolder(item, folder, type);
            if (copy != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(copy));
                set = true;
            }
        }

        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (item != null) {
            result.putExtra(EXTRA_AUDIO_URI, item.uri);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns the copy, or null when the item has no file to store or the copy fails.
     */
    private File copyToSoundFolder(AudioItem item, String folder, int type) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        File copy = new File(getExternalFilesDir(soundFolder(type)), name != null ? name : "sound");
        try (InputStream in = openAudio(item, folder)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            return copy;
        } catch (IOException e) {
            e.printStackTrace();
            // A half-written copy is not left behind.
            copy.delete();
            return null;
        }
    }

    /**
     * The item's own file, its asset, or its cached download, in that order; null when there is
     * none of these.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isLocalFile()) {
            String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
            return new FileInputStream(path);
        }
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.hasFile(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        return null;
    }

    private static String soundFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
