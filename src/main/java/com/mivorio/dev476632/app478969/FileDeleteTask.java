package com.mivorio.dev476632.app478969;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread; the listener is called on the main thread with true when
 * the file no longer exists.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Listener {
        void onDeleted(boolean result);
    }

    private final Listener listener;

    FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDeleted(result);
    }
}
