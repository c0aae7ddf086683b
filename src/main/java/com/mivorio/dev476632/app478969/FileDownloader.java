/*
 * Downloads one file per queued request on the service's worker thread and reports each stage
 * (start, progress, error, cancel, completion) as a local broadcast that carries the request's own
 * extras. onHandleIntent reads the request, stores its URI and timestamp in volatile fields, and
 * calls downloadFile, which holds a wifi lock while HttpDownloadHelper writes the response through
 * a BroadcastProgressListener. Cancel requests are caught in onStartCommand on the main thread
 * before they are queued. A cancel is matched against those fields and raises the cancelled flags
 * on the service and on the listener, which hands its flag back on each progress report.
 */
package com.mivorio.dev476632.app478969;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the main thread by onStartCommand and onDestroy, read on the worker thread after
     * downloadFile returns; volatile so the worker sees the write.
     */
    private volatile boolean cancelled;
    /**
     * Together with timestamp, describes the download now running, so that onStartCommand can
     * decide whether a cancel applies to it; a timestamp of 0 means none was given.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download inside downloadFile and kept afterwards, so a later cancel may
     * flag a listener whose download has already finished.
     */
    volatile BroadcastProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file from the given URL and stores it at the given
     * path/location.
     *
     * @param overwrite If true, we will overwrite an existing file; if false and
     *                  the file already exists, we will simply return that back.
     * @return The file-reference that has been downloaded/overwritten (if
     * successful)
     */
    private File downloadFile(final String fromUriString, final String toPath,
                              final String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent extrasIntent) {

        if (fromUriString == null || toPath == null) {
            return null;
        }

        // If toPath is only a directory, append the original file-name to it.
        File file = new File(toPath);
        // When toPath is an existing directory, the name is guessed from the URL, typically its
        // last path segment, so a URL ending in /docs/report.pdf gives report.pdf inside that
        // directory.
        if (file.isDirectory()) {
            String derivedFilename = android.webkit.URLUtil.guessFileName(fromUriString, null, null);
            if (derivedFilename == null) {
                throw new IllegalArgumentException(getString(
                        R.string.unable_to_determine_filename));
            }
            file = new File(file, derivedFilename);
        }

        // With overwrite off, an existing file is returned at once, with no wifi lock and no
        // DOWNLOADING broadcast, and onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite) {
            if (file.exists()) {
                return file;
            }
        }

        // Acquire a wifi lock for the duration of the download
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");
        try {

            if (lock != null) {
                // We manually count & release this lock.
                lock.setReferenceCounted(false);
                // If the lock cannot be acquired, the stack trace is printed and the download goes
                // on without it.
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException err) {
                    err.printStackTrace();
                }
            }

            String toPathString = file.getAbsolutePath();

            // Request extras are copied first, so the FROM_URI and TO_PATH put afterwards replace
            // any keys of the same name.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev476632.app478969.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (extrasIntent != null) {
                broadcastIntent.putExtras(extrasIntent.getExtras());
            }
            broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", fromUriString);
            broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.TO_PATH", toPathString);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Stored in the field so onStartCommand can flag this download's listener while the
            // worker thread is blocked inside downloadFile.
            progressListener = new BroadcastProgressListener(fromUriString, new Intent(extrasIntent));

            if (fromUriString == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // The two timeouts, 30000 and 60000 ms, are handed to the helper unchanged.
            HttpURLConnection connection = HttpDownloadHelper.openConnection(fromUriString, acceptHeader, null,
                    30000, 60000);

            if (connection != null) {

                // Reject responses whose content type is in the list of
                // unacceptable mime types.
                if (unacceptableMimeTypes != null) {
                    // The rejection is thrown as FileNotFoundException, an IOException, so it
                    // lands in the catch below and becomes an ERROR broadcast with this message.
                    if (HttpDownloadHelper.hasContentType(connection, unacceptableMimeTypes)) {
                        // File is not accepted for download.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                }

                // Write the response to the file, reporting progress
                HttpDownloadHelper.downloadToFile(connection, file, progressListener);
            }
        } catch (IOException ioEx) {
            ioEx.printStackTrace();

            // Setting file to null tells onHandleIntent that the failure has already been
            // broadcast, so no DOWNLOADED follows.
            broadcastError(fromUriString, ioEx.getMessage(), extrasIntent);
            file = null;
        } finally {
            // Runs on every exit, including an IllegalArgumentException thrown above; isHeld
            // guards the case where acquire failed.
            if (lock != null) {
                if (lock.isHeld()) {
                    lock.release();
                }
            }
        }

        return file;
    }

    /**
     * Follows the same extras order as the other broadcasts; errorMessage may be null when the
     * exception had no message.
     */
    private void broadcastError(String fromUriString, String errorMessage, Intent extrasIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev476632.app478969.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extrasIntent != null) {
            broadcastIntent.putExtras(extrasIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", fromUriString);
        broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUriString, Intent extrasIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev476632.app478969.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extrasIntent != null) {
            broadcastIntent.putExtras(extrasIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", fromUriString);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this manager, and it is set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the current listener, so a running download sees cancellation on its next
        // progress report.
        this.cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel applies to the download it matched, not to the ones queued after it.
        cancelled = false;
        // Published to the fields before the download starts, so a cancel arriving meanwhile can
        // be compared with it; a missing TIMESTAMP reads as 0.
        this.fromUri = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev476632.app478969.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.mivorio.dev476632.app478969.extra.UNACCEPTABLE_MIME_TYPES");
        // An absent OVERWRITE extra means overwrite.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev476632.app478969.extra.OVERWRITE", true);

        // Missing parameters produce an ERROR broadcast with the request's extras, and nothing is
        // downloaded.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File savedFile = downloadFile(fromUri, toPath, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);

        // Checked before savedFile, so a cancelled download reports CANCELLED even if a file came
        // back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result here comes from the IOException path, which has already sent ERROR.
        if (savedFile != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev476632.app478969.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev476632.app478969.extra.TO_PATH", savedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still inside a
     * download instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev476632.app478969.FileDownloader.action.CANCEL")) {

                String cancelledFromUri = intent.getStringExtra(
                        "com.mivorio.dev476632.app478969.extra.FROM_URI");
                long cancelledTimestamp = intent.getLongExtra("com.mivorio.dev476632.app478969.extra.TIMESTAMP", 0);

                // We cancel if no URI is given, or if the URI matches the
                // current download and either:
                // + timestamp is not set for either this cancel command or
                //   the current (running) download request.
                // OR
                // + timestamp of current download request is less than or
                //   equal to the timestamp of the cancel request.
                boolean applyCancel = !(
                        (cancelledTimestamp != 0 && timestamp != 0) &&
                                (cancelledTimestamp < timestamp)
                );

                // A cancel with no URI stops whatever is running, and an empty URI never matches.
                // With timestamps, a running request stamped 100 is cancelled by a cancel stamped
                // 100 or 120 but not by one stamped 90; if either stamp is 0, a URI match is
                // enough.
                if (cancelledFromUri == null
                        || ((cancelledFromUri.length() > 0 && cancelledFromUri.equals(fromUri)) && applyCancel)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Sent with the cancel intent's extras and the running download's URI, which
                    // is null if no download has started yet.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
                // Cancel intents are not passed to super, so they never enter the work queue or
                // reach onHandleIntent.
                return START_NOT_STICKY;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    final class BroadcastProgressListener implements HttpDownloadHelper.ProgressCallback {

        /**
         * Remains 0 until the helper calls setTotalBytes, and the buffer size then falls back to
         * its minimum.
         */
        private long totalBytes;

        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;

        BroadcastProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * The cast truncates; 104857600 total bytes gives 5242880, above the floor, while 10485760
         * gives 524288, so 2097152 is used.
         */
        @Override
        public final int getBufferSize() {
            // 5% of total bytes, minimum 2 MB
            return Math.max((int) (totalBytes * 0.05d), 2097152);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {

            // Once cancelled, no more PROGRESS broadcasts go out; the returned flag tells the
            // helper whether a cancel was requested.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev476632.app478969.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev476632.app478969.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev476632.app478969.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
