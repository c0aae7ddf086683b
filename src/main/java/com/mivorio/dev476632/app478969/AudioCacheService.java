/*
 * Runs as both a bound and a started Android service that keeps one in-memory AudioCacheMap for
 * the cache file named by currentFile, and hands the heavy work to other services. Downloads go to
 * FileDownloader, saving and loading of cache files go to AudioCacheSaver and AudioCacheLoader,
 * and a finished download for a cache that is not current goes to AudioCacheUpdater. Their results
 * come back as local broadcasts to four inner receivers registered in onCreate. These update item
 * status, the downloading-key set and the foreground counter, then send AudioCache.* broadcasts of
 * their own. The static cachesByKey map holds maps by filename between these steps. lastChangeTime
 * against lastSaveTime decides whether a save is due.
 */
package com.mivorio.dev476632.app478969;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCache service which manages downloading and storing of audio files
 *
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Capacity passed to every AudioCacheMap this class creates; other classes in the package can
     * read it through getDefaultCapacity.
     */
    private final static int DEFAULT_CAPACITY = 1024;

    /**
     * Used to show progress of downloads
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of foreground requests still open. startForegroundNotification raises it and
     * finishDownload lowers it, clamping at zero; when it reaches zero the service saves pending
     * changes and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;

    /**
     * Filename of the map held in cache; empty until the first select. download stamps it on each
     * request, and the downloader receiver compares it with the reply's filename to decide
     * isCurrent.
     */
    private String currentFile = "";

    /**
     * Keys handed to FileDownloader or reported as DOWNLOADING. removeDownloading sets it back to
     * null when it empties, so every reader checks for null and addDownloading recreates it.
     */
    private Set<String> downloadingKeys;

    /**
     * When non-null, it receives every status change from cacheStatusCallback, after the
     * STATUS_CHANGE broadcast has gone out.
     */
    private CacheStatusListener.StatusCallback statusListener;

    /**
     * Wall-clock milliseconds. Changes count as pending only when lastChangeTime is strictly later
     * than lastSaveTime; for example, a change at 5000 with a save at 4000 is pending, and both at
     * 0 on a fresh instance are not.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the load in flight. startLoading drops a repeat request for this same name. The
     * loader receiver resets it to empty on the current file's LOADED reply, or on a CANCELLED,
     * FILE_NOT_FOUND or ERROR reply for this name.
     */
    private String loadingFile;

    /**
     * Name handed to AudioCacheSaver that has not yet been answered. startSaver skips a second
     * save of the same name, and the saver receiver ignores replies for any other name.
     */
    private String pendingSaveFile;
    /**
     * When non-empty, the saver receiver starts this load after the pending save ends in SAVED,
     * CANCELLED or ERROR, and then clears it. startLoading and the loader receiver also clear it
     * once that file is requested or loaded.
     */
    private String pendingLoadFile = "";

    /**
     * Set in onCreate. Every outgoing AudioCache.* broadcast and every receiver registration goes
     * through it, so these broadcasts stay inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    // Counts the download and shows the foreground notification
    private void startForegroundNotification(Notification notification) {
        // The counter goes up before startForeground, so each call must be matched by exactly one
        // finishDownload. The notification id is the same one the progress updates use, so they
        // replace this notification rather than add a new one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance, this saves directly and only if there are changes. Otherwise it starts
     * the service with SAVE_CACHE and ONLY_IF_CHANGED but no FILENAME, so onStartCommand falls
     * back to currentFile, and startSaver ignores that name while it is still empty.
     */
    static void requestSaveCache(Context context, AudioCacheService service){
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev476632.app478969.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev476632.app478969.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Does nothing unless all three strings are non-empty. The extras from the DOWNLOADED
     * broadcast are copied first, for example AUTOPLAY and AUTOPLAY_INTENT. The three explicit
     * puts then override any extras of the same name.
     */
    private void startUpdaterDownload(String audioCacheFileName, String key, String path, Intent downloaderIntent){
        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()){
            Intent intent = new Intent("com.mivorio.dev476632.app478969.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (downloaderIntent != null) {
                intent.putExtras(downloaderIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev476632.app478969.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
            intent.putExtra("com.mivorio.dev476632.app478969.extra.KEY", key);
            intent.putExtra("com.mivorio.dev476632.app478969.extra.PATH", path);

            // On Android O and later, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Static, so it is shared by every instance and outlives onDestroy. It is created lazily in
     * putCache, which is why getCache and mergeCache check it for null.
     */
    private static Map<String, AudioCacheMap> cachesByKey;

    /**
     * A null or empty filename is ignored. A null cache removes the entry, since ConcurrentHashMap
     * accepts no null values.
     */
    public static void putCache(String filename, AudioCacheMap cache){
        if(filename != null && filename.length() > 0) {
            if (cachesByKey == null) {
                cachesByKey = new ConcurrentHashMap<>();
            }
            if (cachesByKey != null) {
                if (cache != null) {
                    cachesByKey.put(filename, cache);
                } else {
                    cachesByKey.remove(filename);
                }
            }
        }
    }

    // Marker for cache merges
    private static void markNotFound(Context context, String filename){
        // Writes the boolean "notfound_"+filename into the private "AudioCacheService"
        // preferences, and preload checks this key before asking for the file again. apply()
        // writes asynchronously, and the flag is never cleared here.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under filename before the saver starts, so getCache(filename) returns it
     * while the save runs. A repeat request for the name already pending is dropped until the
     * saver receiver clears pendingSaveFile.
     */
    private void startSaver(String filename, AudioCacheMap cache){
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.mivorio.dev476632.app478969.extra.FILENAME", filename);
            pendingSaveFile = filename;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename the current cache. If no map is registered for it yet, the current in-memory
     * map is replaced by a new one, which is registered under the name, and a load from disk is
     * started. If a map is registered, it gets this service's callbacks and becomes current. In
     * both cases, when merge is true, the previous current map is merged into it first.
     */
    private void loadCacheFor(String filename, boolean merge){
        AudioCacheMap mergeTo = getCache(filename);
        if (mergeTo == null){
            AudioCacheMap previous = cache;
            // A fresh map carries only the delete callback from its constructor; the status
            // callback is attached two lines below.
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
            if (merge && previous != null) {
                cache.merge(previous);
            }
            cache.statusCallback = cacheStatusCallback;
            putCache(filename, cache);
            // The LOADED reply for currentFile calls loadCacheFor(filename, true) again. That call
            // takes whatever map is registered under the name at that point and merges the current
            // map into it when they are different objects.
            startLoading(filename);
        } else {
            mergeTo.deleteListener = deleteCallback;
            mergeTo.statusCallback = cacheStatusCallback;
            // The identity check stops a map from being merged into itself when the registered map
            // is already current.
            if (merge && cache != null && mergeTo != cache) {
                // Merge cache to mergeTo
                mergeTo.merge(cache);
            }
            cache = mergeTo;
        }
        // Set only after cache has switched, so the downloader receiver never pairs the new name
        // with the old map.
        currentFile = filename;
    }

    /**
     * Returns false for a null or empty name, for the current file, or when no map is registered
     * under the name. Otherwise the loaded map takes in the current items and becomes current
     * under currentFile. The file is then deleted, marked not found and unregistered. Example:
     * currentFile "a", preload("b") loads b; on LOADED, b's map absorbs a's items, cachesByKey
     * maps "a" to it, file b is deleted, "notfound_b" is set and key "b" is removed.
     */
    private boolean mergeCache(String filename){
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)){

            // Merges the current cache to the loaded cache
            AudioCacheMap mergeTo = getCache(filename);
            if (mergeTo != null) {
                if (mergeTo != null) {
                    mergeTo.deleteListener = deleteCallback;
                    mergeTo.statusCallback = cacheStatusCallback;
                    if (mergeTo != cache && cache != null) {
                        mergeTo.merge(cache);
                    }
                    cache = mergeTo;
                    // Registering the merged map under currentFile before removing the loaded name
                    // below keeps it reachable through getCache.
                    putCache(currentFile, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                final File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();

                // delete the loaded cache file
                if (file.exists()) {
                    // Deletion runs asynchronously and its result is ignored; the not-found mark
                    // below is written either way.
                    new FileDeleteTask(result -> {
                    }).execute(filePath);
                }

                // mark it as not found so it is not loaded for merging again
                markNotFound(this, filename);
                // remove the file from cache
                if(filename != null && filename.length() > 0 && cachesByKey != null) {
                    cachesByKey.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    public static AudioCacheMap getCache(String filename){
        // Returns null for an empty name, or before any map has ever been registered.
        return filename != null && filename.length() > 0 && cachesByKey != null ? cachesByKey.get(filename) : null;
    }

    private void saveIfChanged(){
        // Saves only currentFile. If no file has been selected yet, startSaver receives an empty
        // name and does nothing.
        if (hasPendingChanges()){
            startSaving(currentFile);
        }
    }

    /**
     * Sent by download when the key's file already exists on disk and no overwrite was asked for.
     */
    private void broadcastAlreadyInCache(String key, String path){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev476632.app478969.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles replies from FileDownloader. isCurrent compares the AUDIO_CACHE_FILENAME extra with
     * currentFile as it stands now. A reply for another cache file is still applied to the current
     * map when that map contains the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFile);

            // Update progress if is in progress
            if ("com.mivorio.dev476632.app478969.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // The key may already be present from download(); the set ignores the
                    // duplicate.
                    addDownloading(key);

                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.DOWNLOADING");
                    statusIntent.addCategory("android.intent.category.DEFAULT");
                    statusIntent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", key);
                    statusIntent.putExtra("com.mivorio.dev476632.app478969.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            }

            // Download finished
            if ("com.mivorio.dev476632.app478969.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Status updates apply only to the current map. The hand-off to the updater
                    // below runs for every non-current reply, whether or not this branch ran.
                    if (isCurrent || cache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY", false);
                        // The PendingIntent is sent only when AUTOPLAY is true; a cancelled
                        // PendingIntent is ignored.
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Only stop the foreground service if we're actively downloading
                        boolean needStopForeground = isCurrent || isDownloading(key);

                        // Either way remove download from our list & update status
                        removeDownloading(key);

                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.DOWNLOADED");
                        statusIntent.addCategory("android.intent.category.DEFAULT");
                        statusIntent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", key);
                        statusIntent.putExtra("com.mivorio.dev476632.app478969.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(statusIntent);

                        if (needStopForeground) {
                            finishDownload();
                        }
                    }

                    // Update the cache file too
                    if (!isCurrent) {
                        // When the current map also contains the key, the counter has already been
                        // lowered above. The updater's later SAVED reply then only rebroadcasts
                        // DOWNLOADED. Otherwise that reply is where the download is finished.
                        String path = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.TO_PATH");
                        // Sends the finished download to the updater service to update the cache
                        startUpdaterDownload(filename, key, path, intent);
                    }
                }
            } else if ("com.mivorio.dev476632.app478969.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Broadcast current progress
                String key = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    // Both sizes default to 0 and are cast to int for the progress bar. For
                    // example, 1048576 of 4194304 bytes shows a quarter full.
                    long fileSize = intent.getLongExtra("com.mivorio.dev476632.app478969.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.mivorio.dev476632.app478969.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.TO_PATH");
                    String shortFilename;
                    if (path != null) {
                        // Only the last path segment is shown as the notification text.
                        shortFilename = getFileName(path);
                    } else {
                        shortFilename = "";
                    }

                    // Update notification progress bar
                    Notification progressNotification = getNotificationBuilder()
                                    .setContentText(shortFilename)
                                    .setProgress((int) totalSize, (int) fileSize, false)
                                    .build();
                    // Reuses the foreground notification id and the shared builder, so the content
                    // text set here stays until download() resets it to empty.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            } else if ("com.mivorio.dev476632.app478969.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    // The status becomes CANCELLED even when this service was not tracking the
                    // key, so no foreground stop follows.
                    cache.setStatus(key, CacheItem.Status.CANCELLED);

                    // Only cancel download if it is the current file or we're actively downloading
                    boolean needStopForeground = isCurrent || isDownloading(key);
                    if (needStopForeground) {
                        // Remove download from our list
                        removeDownloading(key);

                        finishDownload();
                    }
                }
            } else if ("com.mivorio.dev476632.app478969.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.ERROR_MESSAGE");
                    // A non-empty message is forwarded with the key. Otherwise the generic error
                    // goes out with an empty FILE and no key.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", key);
                        errorIntent.putExtra("com.mivorio.dev476632.app478969.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Only cancel download if it is the current file or we're actively downloading
                    boolean needStopForeground = isCurrent || isDownloading(key);
                    if (needStopForeground) {
                        // Remove download from our list
                        removeDownloading(key);

                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Clamps at zero so extra calls cannot push the count negative. Example: two downloads make
     * the count 2; the first finish leaves 1 and stays foreground; the second reaches 0, saves if
     * changed, and stopForeground(true) removes the notification.
     */
    private void finishDownload(){
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Save cache if we have pending changes
            saveIfChanged();

            // Stop the foreground service
            stopForeground(true);
        }
    }

    /**
     * Attached to every map this service creates or adopts. The map passes the key, its data and
     * the delete result; data is used as the path in both the DELETED broadcast and the error
     * text.
     */
    private AudioCacheMap.DeleteListener deleteCallback = (key, data, result) -> {
        if (result){
            broadcastDeleted(key, data);
        } else {
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, data));
        }
    };

    /**
     * Exists before onCreate; onCreate attaches the status callback to it.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);

    /**
     * Every status change stamps lastChangeTime, which makes hasPendingChanges true until the next
     * acknowledged save. It also broadcasts the status by its enum name.
     */
    private CacheStatusListener.StatusCallback cacheStatusCallback = (file, status) -> {
        lastChangeTime = System.currentTimeMillis();
        // Broadcast status
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev476632.app478969.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev476632.app478969.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);

        if (statusListener != null) {
            statusListener.onStatusChanged(file, status);
        }
    };

    /**
     * Used by the updater receiver once AudioCacheUpdater has recorded a finished download.
     */
    final void broadcastDownloaded(String key, String path){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev476632.app478969.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev476632.app478969.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev476632.app478969.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to a key, with the text in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String file, String message){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev476632.app478969.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev476632.app478969.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasPendingChanges(){
        // Strictly greater, so a change stamped in the same millisecond as the save does not count
        // as pending.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Cuts at the last '/', and falls back to the last '\\' only when there is no '/'.
     * "dir/song.mp3" gives "song.mp3", "C:\\x\\y.mp3" gives "y.mp3", "a/b\\c.mp3" gives
     * "b\\c.mp3", "song.mp3" is returned as is, and null gives "".
     */
    static String getFileName(String uri){
        if (uri == null){
            return "";
        }

        String path = uri;
        int posDiv = uri.lastIndexOf('/');
        if (posDiv < 0){
            posDiv = uri.lastIndexOf('\\');
        }
        if (posDiv >= 0){
            path = path.substring(posDiv + 1);
        }

        return path;
    }

    private NotificationCompat.Builder getNotificationBuilder(){
        // Create notification builder
        if (notificationBuilder == null) {
            // Built once and reused by every notification. The channel id matches the channel
            // created in onCreate on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)  // Not dismissible
                    .setShowWhen(false);  // Don't show timer
        }
        return notificationBuilder;
    }

    /**
     * A key that is not in the set is ignored. An emptied set becomes null, which isDownloading
     * treats as empty.
     */
    private void removeDownloading(String key){
        if (downloadingKeys != null){
            downloadingKeys.remove(key);
            if (downloadingKeys.isEmpty()){
                downloadingKeys = null;
            }
        }
    }

    //region Public methods

    @Override
    public final int getProgress(String key){
        // The -1, NONE, empty item, empty string and false fallbacks in these accessors cover the
        // time after onDestroy, when cache is null.
        if (cache != null){
            return cache.getProgress(key);
        }

        return -1;
    }

    /**
     * The setters write to the current map only and are no-ops once cache is null. Any status
     * change still reaches the map's status callback while it is attached.
     */
    public final void setProgress(String key, int progress){
        if (cache != null){
            cache.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status){
        if (cache != null){
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setFlag(String key, boolean exists){
        if (cache != null){
            // The public name setFlag maps to the map's downloaded flag.
            cache.setDownloaded(key, exists);
        }
    }

    public final void setStatus(String key, CacheItem.Status status){
        if (cache != null){
            cache.setStatus(key, status);
        }
    }

    public final boolean download(String key, boolean autoPlay){
        // Never overwrites an existing file and passes no PendingIntent.
        return download(key, false, autoPlay, null);
    }

    /**
     * Returns true without touching the notification when the key is already downloading. Also
     * returns true when a file for it exists and overwrite is false (status READY,
     * ALREADY_IN_CACHE broadcast), or when the download was handed to FileDownloader. Returns
     * false for an empty key or no connection. Every call that gets past the first check raises
     * activeDownloads; one that hands nothing to FileDownloader takes it back at once.
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent intentOnDownload){
        // Skip current downloads
        if (isDownloading(key)){
            // No counter increment or notification here, so a repeat request leaves
            // activeDownloads unchanged.
            return true;
        }

        // Start foreground notification
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cache != null && key != null && key.length() > 0){
            // Both checks must pass: the map records a file, and that file still exists on disk. A
            // recorded file that has vanished falls through and is downloaded again.
            if (!overwrite && cache.hasFile(key)) {
                String path = cache.getPath(key);
                File f = new File(path);
                if (f.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    // Takes back the increment made above, because nothing was handed to
                    // FileDownloader.
                    finishDownload();
                    return true;
                }
            }

            // Stop if not connected
            if (!NetworkUtils.isConnected()){
                finishDownload();
                return false;
            }

            // Setting QUEUED goes through the status callback, so a STATUS_CHANGE broadcast is
            // sent and lastChangeTime is stamped.
            cache.setStatus(key, CacheItem.Status.QUEUED);
            // Make sure the folder exists
            new File(cache.getFolder()).mkdirs();
            // A new path is generated and stored before the intent is built, so TO_PATH matches
            // what the map records.
            String path = cache.generatePath(key);
            cache.setPath(key, path);

            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev476632.app478969.extra.TO_PATH", cache.getPath(key));
            intent.putExtra("com.mivorio.dev476632.app478969.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY", autoPlay);
            // The filename is taken at request time. If select switches files before the reply
            // arrives, the receiver treats the reply as non-current and also routes it through
            // AudioCacheUpdater.
            intent.putExtra("com.mivorio.dev476632.app478969.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.mivorio.dev476632.app478969.extra.TIMESTAMP", System.currentTimeMillis());
            if (intentOnDownload != null) {
                intent.putExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY_INTENT", intentOnDownload);
            }
            intent.putExtra("com.mivorio.dev476632.app478969.extra.OVERWRITE", false);

            ArrayList<String> downloadMimeTypes = new ArrayList<>();
            downloadMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev476632.app478969.extra.UNACCEPTABLE_MIME_TYPES", downloadMimeTypes);

            startService(intent);

            // Added after the request is sent, so a second call for the same key returns at the
            // isDownloading check.
            addDownloading(key);

            return true;
        }

        // Reached when the map is null or the key is null or empty; the counter raised above is
        // lowered again.
        finishDownload();
        return false;
    }

    @Override
    public final CacheItem.Status getStatus(String key){
        if (cache != null){
            return cache.getStatus(key);
        }

        return CacheItem.Status.NONE;
    }

    public final CacheItem getCacheItem(String key){
        if (cache != null){
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    public final String getCacheData(String key){
        if (cache != null){
            return cache.getData(key);
        }

        return "";
    }

    public final boolean isInCache(String key){
        if (cache != null){
            return cache.contains(key);
        }

        return false;
    }

    public final boolean hasCachedFile(String key){
        if (cache != null){
            return cache.hasFile(key);
        }

        return false;
    }

    public final String getCachedPath(String key){
        if (cache != null){
            return cache.getPath(key);
        }

        return "";
    }

    public final String getFilePath(String fileName){
        // With no map the folder is the empty string, and java.io.File then resolves the name
        // against a system-dependent default directory.
        return new File(getCacheFolder(), fileName).getAbsolutePath();
    }

    public final String getCacheFolder(){
        if (cache != null){
            return cache.getFolder();
        }

        return "";
    }

    /**
     * The key is a cache filename. Nothing happens when the name is empty, was marked not found by
     * markNotFound, or is the current file. Otherwise the loader is asked to load it with
     * MERGE_AND_DELETE. The loader receiver reads that flag from the replies and then merges with
     * mergeCache or marks the file not found.
     */
    public final void preload(String key){
        // Force load if not in cache
        if (key.length() > 0) {
            // Do not retry if we've previously noted this does not exist
            boolean doesNotExist = false;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    doesNotExist = prefs.getBoolean("notfound_" + key, false);
                }
            }
            if (!doesNotExist) {
                if (!key.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.FILENAME", key);
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Three cases. Selecting the current file does nothing. With no current file, the existing map
     * is merged into the new file's map, so items gathered before any select are kept. Otherwise
     * the old map is registered and saved under its own name, then the new file is loaded without
     * merging. When cache is null, the new file is simply loaded.
     */
    public final void select(String key){
        if (key.length() > 0) {
            // Update current cache
            if (cache != null) {
                if (key.equals(currentFile)) {
                    // Do not reselect the same file
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0) {
                    loadCacheFor(key, true);
                    return;
                } else {
                    putCache(currentFile, cache);

                    // save the cache
                    startSaving(currentFile);
                }
            }
            loadCacheFor(key, false);
        }
    }

    // Starts the saving of the current cache
    private void startSaving(String filename){
        startSaver(filename, cache);
    }

    // Start loading of a cache file
    final void startLoading(String filename){
        // Only service one load request at a time
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            // Only a repeat of the name already loading is dropped. A different name starts
            // another load and replaces loadingFile.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev476632.app478969.extra.FILENAME", filename);
            loadingFile = filename;

            startService(intent);

            // Requesting the deferred load here means the saver receiver will not start it a
            // second time.
            if (filename.equals(pendingLoadFile)){
                pendingLoadFile = "";
            }
        }
    }

    final boolean isDownloading(String key){
        // A null key or an empty set gives false.
        return downloadingKeys != null && key != null && downloadingKeys.contains(key);
    }

    private void addDownloading(String key){
        if (downloadingKeys == null){
            // Recreated lazily, because removeDownloading sets the field to null when the set
            // empties.
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(key);
    }

    public final void cancelDownload(String key){
        // Acts only on an item that is QUEUED or DOWNLOADING. The state changes arrive later
        // through the downloader receiver's CANCELLED reply, which sets the status and may finish
        // the download.
        if (cache != null && key != null && key.length() > 0){
            // Start a service to cancel download
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev476632.app478969.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev476632.app478969.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev476632.app478969.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    public final boolean deleteCache(String key){
        // Needs a connection and a file recorded in the map, else false. True means deletion was
        // started or the flags were cleared; it does not mean the file is already gone.
        if (cache != null && key != null && key.length() > 0 && NetworkUtils.isConnected() && cache.hasFile(key)){
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // The asynchronous delete clears the flag and resets status to READY only on
                    // success. On failure it only broadcasts an error.
                    new FileDeleteTask(result -> {
                        if (result) {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file has already vanished from disk, so the map is just brought in line,
                    // with no broadcast.
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }
    //endregion

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind rather than onBind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast goes out.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.setContext(this);

        // Get reference to Notification service
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only on Android O and later. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the EMPTY one with a fresh map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
        }
        // The field initializer attached only the delete callback, so the status callback is
        // attached here.
        cache.statusCallback = cacheStatusCallback;

        // Register broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478969.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app478969.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev476632.app478969.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app478969.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app478969.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register broadcast receivers
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478969.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing these names when the receivers are registered means a save or load of
                // any name can be requested straight away.
                pendingSaveFile = "";
            }
        }

        // Register broadcast receivers
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478969.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478969.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; actions not listed fall through unhandled.
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start requests are still pending.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev476632.app478969.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.mivorio.dev476632.app478969.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
            // With no FILENAME extra, the current file is used.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0){
                filename = currentFile;
            }

            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.mivorio.dev476632.app478969.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the save is started whether or not there are pending
            // changes.
            if (!saveOnlyIfChanged || hasPendingChanges()) {
                startSaving(filename);
            }
        } else if (action.equals("com.mivorio.dev476632.app478969.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0){
                filename = currentFile;
            }

            startLoading(filename);
        } else if (action.equals("com.mivorio.dev476632.app478969.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev476632.app478969.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map one to one onto the four-argument download.
            download(intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev476632.app478969.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev476632.app478969.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Unregister receivers
        if (downloaderReceiver != null) {
            // The receivers are unregistered before cache is cleared below, so none of them runs
            // against a null map.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // pendingSaveFile was just reset to empty, so this save is not skipped even if an earlier
        // save was still unanswered.
        saveIfChanged();

        if (cache != null) {
            // The map may still be registered in the static cachesByKey, so its callbacks are
            // cleared to stop it calling back into this instance.
            cache.statusCallback = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Sent after a current load or a successful merge.
     */
    final void broadcastLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev476632.app478969.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a pending save or load reports it was cancelled.
     */
    final void broadcastCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev476632.app478969.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only on replies naming pendingSaveFile. Each of the three outcomes clears that name and
     * starts the deferred load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app478969.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Stamped when the reply arrives, so any change stamped before this moment
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast the saved event to any receivers
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.SAVED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    loadedIntent.putExtra("com.mivorio.dev476632.app478969.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(loadedIntent);

                    pendingSaveFile = "";
                    // Load the previous cache file we were waiting on for this save
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app478969.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Set the pending file back to ""
                String key = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
                if (key != null && key.equals(pendingSaveFile)) {
                    broadcastCancelled(key);
                    pendingSaveFile = "";

                    // Load the previous cache file we were waiting on for this save
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app478969.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Set the pending file back to ""
                String key = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
                if (key != null && key.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";

                    // Load the previous cache file we were waiting on for this save
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED and FILE_NOT_FOUND replies are split by MERGE_AND_DELETE, which preload sets. Replies
     * for ordinary loads are applied only when they name currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app478969.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge_delete = intent.getBooleanExtra("com.mivorio.dev476632.app478969.extra.MERGE_AND_DELETE", false);
                    if (merge_delete) {
                        // A successful merge stamps a change, so the merged items are saved to the
                        // current file later.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Load specific cache
                        loadCacheFor(filename, true);

                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }

                        // Stamped so that the merged result counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app478969.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev476632.app478969.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
                boolean merge_delete = intent.getBooleanExtra("com.mivorio.dev476632.app478969.extra.MERGE_AND_DELETE", false);
                if (merge_delete) {
                    // Marks the file so that preload does not ask for it again.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app478969.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
                boolean merge_delete = intent.getBooleanExtra("com.mivorio.dev476632.app478969.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads produce no broadcast.
                if (!merge_delete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under a cache file that was
     * not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app478969.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only stop the foreground service if we're actively downloading
                    boolean needStopForeground = isDownloading(key);
                    if (needStopForeground) {
                        // Remove download from our list & update status
                        removeDownloading(key);
                        broadcastDownloaded(key, path);

                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev476632.app478969.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.KEY");
                // Acts only on keys still tracked. The download is dropped from the set and the
                // counter lowered, with no status or broadcast change.
                if (key != null && key.length() > 0 && isDownloading(key) ) {
                    // Only stop the foreground service if we're actively downloading
                    boolean needStopForeground = isDownloading(key);
                    if (needStopForeground) {
                        // Remove download from our list
                        removeDownloading(key);

                        finishDownload();
                    }
                }
            } else if ("com.mivorio.dev476632.app478969.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.KEY");
                // Same as the cancelled case: a tracked key is dropped and the counter lowered,
                // and no error broadcast is sent from here.
                if (key != null && key.length() > 0 && isDownloading(key) ) {
                    boolean needStopForeground = isDownloading(key);
                    if (needStopForeground) {
                        // Remove download from our list
                        removeDownloading(key);

                        finishDownload();
                    }

                }
            }
        }
    }
}
