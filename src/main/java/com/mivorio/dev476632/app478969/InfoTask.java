package com.mivorio.dev476632.app478969;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background and hands it to the listener on the main thread. A
 * cancelled task reports nothing, since AsyncTask skips onPostExecute after cancel.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    public interface Listener {
        void onInfoReady(TrackInfo info);
    }

    private final Listener listener;

    protected InfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * The title tag of the retriever's source, or TrackInfo.empty() when it has none or can't be
     * read; releases the retriever.
     */
    static TrackInfo readTitle(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title != null && title.length() > 0) {
                TrackInfo info = new TrackInfo();
                info.setSongTitle(title);
                return info;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onInfoReady(info);
    }
}
