package com.mivorio.dev476632.app478969;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen with one choice: stream episodes or download them first.
 */
public class PodcastPreferences extends PreferenceActivity {

    /**
     * Key in the default SharedPreferences; the value is a {@link PlaybackMode} name.
     */
    private static final String KEY_PLAYBACK_MODE = "playback_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * The stored mode; STREAM when nothing (or an unknown value) is stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        if (PlaybackMode.DOWNLOAD_FIRST.name().equals(value)) {
            return PlaybackMode.DOWNLOAD_FIRST;
        }
        return PlaybackMode.STREAM;
    }
}
