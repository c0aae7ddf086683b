/*
 * Keeps one CacheItem per audio uri in an access-ordered LinkedHashMap, so reads through get as
 * well as writes mark a record as recently used. Setters create missing records through obtain,
 * and an insert past capacity evicts the eldest record, deleting its downloaded file and telling
 * deleteListener. Status changes reach statusCallback after the lock is released. toJson and
 * fromJson let the cache services store a map as a private file and load it back.
 */
package com.mivorio.dev476632.app478969;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache records by audio uri, least recently used first. Past its capacity the eldest record is
 * dropped and its downloaded file deleted. Synchronized, since the cache services' workers read
 * and write registered maps.
 */
public class AudioCacheMap {

    /**
     * Told of each file deletion the map performs; data is the deleted path.
     */
    public interface DeleteListener {
        /**
         * Called during the put that causes the eviction, so on that caller's thread; result is
         * the return value of File.delete.
         */
        void onDeleted(String key, String data, boolean result);
    }

    /**
     * Capacity 0 makes every insert evict at once: one record gives size 1 > 0, so this map stays
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheStatusListener.StatusCallback statusCallback;
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument turns on access order: get and put move a key to the end, so eviction
        // starts from the least recently used record.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert. With capacity 3, adding a fourth key makes size 4, so
                // the eldest record's file is deleted and the record is dropped.
                if (size() > capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        if (item.downloaded && item.fileName.length() > 0) {
            String path = getFolder() + "/" + item.fileName;
            boolean result = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(key, path, result);
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the other map's records that this one lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Holds both locks while copying, so the other map's entries cannot change mid-iteration.
        // The CacheItem objects are shared, not copied, and inserts past capacity evict as usual.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem.Status old;
        // Only the record update is locked; the callback runs after the lock is released, so
        // listener code never runs while the map is held.
        synchronized (this) {
            CacheItem item = obtain(key);
            old = item.status;
            item.status = status;
        }
        if (old != status && statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    /**
     * -1 when the key has no record.
     */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * These are two separately locked steps: a reader in between can see the new progress with the
     * old status.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The stored file name of the key, "" when none.
     */
    public synchronized String getData(String key) {
        return getItem(key).fileName;
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    public synchronized String getPath(String key) {
        String fileName = getData(key);
        // Uses the same folder-plus-name scheme as deleteFile: a name "a.mp3" gives the folder
        // followed by "/a.mp3"; no name gives "".
        return fileName.length() > 0 ? getFolder() + "/" + fileName : "";
    }

    /**
     * The audio folder on external storage.
     */
    public String getFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the folder named after the uri's file name, prefixed with the uri's hash so that
     * equal names from different addresses don't collide.
     */
    public String generatePath(String key) {
        // Characters other than letters, digits, dot, underscore and hyphen become "_", so "ep
        // 1.mp3" becomes "ep_1.mp3". The prefix is the hex of String.hashCode, in two's complement
        // when negative, for example "ffffffff" for -1.
        String name = AudioCacheService.getFileName(key).replaceAll("[^A-Za-z0-9._-]", "_");
        return getFolder() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public synchronized void setPath(String key, String path) {
        // Only the name is stored; the directory part of path is dropped, and getFolder supplies
        // the folder again when the path is read.
        obtain(key).fileName = new File(path).getName();
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterating the entry set does not reorder it, so records are written eldest first and
        // fromJson rebuilds the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("downloaded", item.downloaded);
            json.put("fileName", item.fileName);
            json.put("status", item.status.name());
            json.put("progress", item.progress);
            array.put(json);
        }
        return new JSONObject().put("items", array);
    }

    public static AudioCacheMap fromJson(JSONObject json, DeleteListener listener) throws JSONException {
        // The map gets the default capacity, not a stored one: a file with more records than that
        // evicts the earliest ones while loading and deletes their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), listener);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.downloaded = entry.getBoolean("downloaded");
            item.fileName = entry.getString("fileName");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            map.items.put(entry.getString("key"), item);
        }
        return map;
    }
}
