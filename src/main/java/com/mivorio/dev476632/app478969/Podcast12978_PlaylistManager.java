/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist from a JSON
 * file in the app's private files, EXPAND fills the shared playlist from string-array resources
 * and podcast RSS feeds, and SAVE writes it back as JSON. The playlist and the status live in
 * static volatile fields, so screens read them from any thread. onStartCommand marks the status as
 * working when a request is queued, and each handler sets a result status before it sends a local
 * broadcast named after the outcome. EXPAND and SAVE use whatever playlist is in the static field
 * when their turn comes, so callers set it before sending the intent.
 */
package com.mivorio.dev476632.app478969;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Loads, expands and saves the list screen's playlist on a worker thread. The playlist itself is
 * handed over in a static field: callers set it before SAVE or EXPAND and read it after the
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
 */
public class Podcast12978_PlaylistManager extends IntentService {

    /**
     * Action names and broadcast names are built from this prefix, broadcasts as PREFIX +
     * ".broadcast." + name, so receivers must filter on the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    /**
     * Extra keys are this string plus a suffix such as FILENAME or MAX_AGE_MILLISECS; it differs
     * from PREFIX, so an extra must be keyed with EXTRA to be found.
     */
    private static final String EXTRA = "com.mivorio.dev476632.app478969.PlaylistManager.extra.";

    /**
     * Written by callers on the UI thread and by the worker thread; volatile makes each write
     * visible to the other thread, but a read followed by a write is not atomic.
     */
    private static volatile Playlist playlist;
    /**
     * Starts as NONE, moves to LOADING, EXPANDING or SAVING when a request is queued, and to a
     * result value when the worker finishes it.
     */
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;

    public Podcast12978_PlaylistManager() {
        super("Podcast12978_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A LOAD of the file with no age limit.
     */
    public static Intent createLoadIntent(Context context, String filename) {
        // No MAX_AGE_MILLISECS extra is put, so onHandleIntent reads the default 0 and load
        // accepts a saved file of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12978_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static PlaylistStatus getStatus(Context context) {
        return status;
    }

    /**
     * True from the moment a request is queued in onStartCommand until a handler writes a result
     * status.
     */
    public static boolean isWorking(Context context) {
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
                || status == PlaylistStatus.SAVING;
    }

    public static boolean isExpanding(Context context) {
        return status == PlaylistStatus.EXPANDING;
    }

    public static boolean isSaved(Context context) {
        return status == PlaylistStatus.SAVED;
    }

    /**
     * The status is set when the request arrives, so a screen created meanwhile sees the work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the status unchanged.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_LOAD.equals(action)) {
            status = PlaylistStatus.LOADING;
        } else if (ACTION_EXPAND.equals(action)) {
            status = PlaylistStatus.EXPANDING;
        } else if (ACTION_SAVE.equals(action)) {
            status = PlaylistStatus.SAVING;
        }
        // The superclass queues the intent for onHandleIntent on the single worker thread, so
        // requests run one at a time in arrival order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Every action reads the same FILENAME extra; a request without it passes null on to load,
        // expand or save.
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        if (ACTION_LOAD.equals(action)) {
            load(filename, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        } else if (ACTION_EXPAND.equals(action)) {
            expand(intent, filename);
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static playlist as it is at this moment; only success is broadcast here,
            // since save sends its own error broadcast.
            if (save(playlist, filename)) {
                broadcast("PLAYLIST_SAVED", null);
            }
        }
    }

    /**
     * A saved playlist younger than maxAge (0: any age) is loaded; its age counts from its
     * expansion.
     */
    private void load(String filename, long maxAge) {
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place save writes to.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            status = PlaylistStatus.NOT_LOADED;
            broadcast("PLAYLIST_NOT_LOADED", null);
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            Playlist loaded = fromJson(new JSONObject(readText(in)));
            // The age check runs after parsing, on the saved timestamp. Example: with maxAge
            // 86400000 (one day), a playlist expanded 25 hours ago has an age of 90000000, which
            // is greater, so NOT_LOADED is reported and the static playlist is left unchanged.
            if (maxAge > 0 && System.currentTimeMillis() - loaded.timestamp > maxAge) {
                status = PlaylistStatus.NOT_LOADED;
                broadcast("PLAYLIST_NOT_LOADED", null);
                return;
            }
            // The static playlist is replaced only after a full parse, so a failed load keeps the
            // previous one.
            playlist = loaded;
            status = PlaylistStatus.LOADED;
            broadcast("PLAYLIST_LOADED", null);
        } catch (IOException | JSONException e) {
            status = PlaylistStatus.ERROR_LOADING;
            broadcast("ERROR", PlaylistStatus.ERROR_LOADING);
        }
    }

    /**
     * Fills the seeded playlist from the four track arrays; a podcast feed entry becomes the
     * feed's episodes, newest first.
     */
    private void expand(Intent intent, String filename) {
        // Read once at the start; a seed set by a caller keeps its id, name and modes, and only
        // its items and timestamp are replaced below.
        Playlist seed = playlist;
        Resources res = getResources();
        // The four arrays are indexed together by position i, so they must be parallel, and types
        // must hold AudioItem.Type constant names; titles and descriptions are not read for feed
        // entries.
        String[] files = res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        String[] titles = res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
        String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
        String[] types = res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
        List<AudioItem> items = new ArrayList<>();
        try {
            for (int i = 0; i < files.length; i++) {
                // valueOf throws IllegalArgumentException for an unknown name, and a shorter
                // titles, descriptions or types array throws ArrayIndexOutOfBoundsException; both
                // are RuntimeExceptions caught below.
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type == AudioItem.Type.PODCAST_FEED) {
                    // A failed feed download or parse aborts the whole expansion; the static
                    // playlist is untouched because it is only assigned after the loop.
                    items.addAll(readFeed(files[i]));
                } else {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = type;
                    items.add(builder.build());
                }
            }
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            status = PlaylistStatus.ERROR_EXPANDING;
            broadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
            return;
        }
        // Without a caller's seed, a new empty playlist receives the items.
        if (seed == null) {
            seed = Playlist.empty();
        }
        seed.items = items;
        // This timestamp is what load's maxAge is measured against.
        seed.timestamp = System.currentTimeMillis();
        playlist = seed;
        status = PlaylistStatus.EXPANDED;
        // The && makes the save run only when SAVE_AFTER_EXPANDING is true. save overwrites
        // EXPANDED with SAVED or ERROR_SAVING, and on failure its ERROR broadcast goes out before
        // PLAYLIST_EXPANDED.
        boolean saved = intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false) && save(seed, filename);
        // PLAYLIST_EXPANDED is sent whether or not saving succeeded; PLAYLIST_SAVED follows it
        // only after a successful save.
        broadcast("PLAYLIST_EXPANDED", null);
        if (saved) {
            broadcast("PLAYLIST_SAVED", null);
        }
    }

    /**
     * Downloads an RSS feed and turns each item element that has an enclosure url into an
     * AudioItem, returned newest first.
     */
    private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connect waits up to 30 seconds and each read up to 60; a timeout throws an
        // IOException that aborts expand.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        List<AudioItem> items = new ArrayList<>();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // Without namespace processing the names read "itunes:duration", as matched below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            AudioItem item = null;
            // Text is reset on every start tag and collected across TEXT events, so at an end tag
            // it holds the text since the last start tag; it is trimmed before use.
            String text = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for TEXT events; only tag events compare it.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    text = "";
                    if ("item".equals(name)) {
                        item = new AudioItem();
                    } else if ("enclosure".equals(name) && item != null) {
                        // The enclosure's url attribute becomes the episode's uri, or null if the
                        // attribute is absent.
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text += parser.getText();
                } else if (event == XmlPullParser.END_TAG && item != null) {
                    text = text.trim();
                    if ("item".equals(name)) {
                        // An item without an enclosure url is dropped, since it has nothing to
                        // play.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if ("title".equals(name)) {
                        item.title = text;
                    } else if ("description".equals(name)) {
                        item.description = text;
                    } else if ("pubDate".equals(name)) {
                        item.pubDate = text;
                    } else if ("itunes:duration".equals(name)) {
                        item.duration = parseDuration(text);
                    } else if ("itunes:season".equals(name)) {
                        item.season = text;
                    } else if ("itunes:episode".equals(name)) {
                        item.episode = text;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        // Compares b to a to sort in descending order of publication time; items whose date is
        // missing or unparsable count as 0 and end up last.
        Collections.sort(items, new Comparator<AudioItem>() {
            @Override
            public int compare(AudioItem a, AudioItem b) {
                return Long.compare(time(b), time(a));
            }
        });
        return items;
    }

    /**
     * Milliseconds of the item's pubDate, or 0 when it has none or DateParser returns null.
     */
    private static long time(AudioItem item) {
        Date date = item.pubDate != null ? DateParser.parse(item.pubDate) : null;
        return date != null ? date.getTime() : 0;
    }

    /**
     * "h:mm:ss", "mm:ss" or plain seconds.
     */
    private static int parseDuration(String text) {
        // Each part shifts the running total by a factor of 60. Example: "1:02:03" gives
        // ((0*60+1)*60+2)*60+3 = 3723, and "45:10" gives 2710. Any part that is not an integer,
        // including empty text, makes the result 0.
        int seconds = 0;
        try {
            for (String part : text.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /**
     * FileOutputStream replaces any existing file. On success the status becomes SAVED but nothing
     * is broadcast, so the caller sends PLAYLIST_SAVED; on failure this method sends the ERROR
     * broadcast itself.
     */
    private boolean save(Playlist list, String filename) {
        try (OutputStream out = new FileOutputStream(getFileStreamPath(filename))) {
            out.write(toJson(list).toString().getBytes(StandardCharsets.UTF_8));
            status = PlaylistStatus.SAVED;
            return true;
        } catch (IOException | JSONException | RuntimeException e) {
            status = PlaylistStatus.ERROR_SAVING;
            broadcast("ERROR", PlaylistStatus.ERROR_SAVING);
            return false;
        }
    }

    private void broadcast(String name, PlaylistStatus errorStatus) {
        // For example, the name PLAYLIST_LOADED becomes the action PREFIX +
        // ".broadcast.PLAYLIST_LOADED".
        Intent intent = new Intent(PREFIX + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only error broadcasts carry the STATUS extra, which holds the enum constant's name such
        // as ERROR_SAVING.
        if (errorStatus != null) {
            intent.putExtra(EXTRA + "STATUS", errorStatus.name());
        }
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the whole stream into a string, decoding each chunk of up to 8192 bytes as UTF-8.
     */
    private static String readText(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            builder.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        return builder.toString();
    }

    /**
     * org.json's put with a null value removes the key, so null fields are left out of the file
     * and come back as null through fromJson's optString defaults; enums are stored by constant
     * name.
     */
    private static JSONObject toJson(Playlist list) throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem item : list.items) {
            items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("date", item.date).put("season", item.season)
                    .put("episode", item.episode).put("pubDate", item.pubDate)
                    .put("duration", item.duration).put("type", item.type.name()));
        }
        return new JSONObject().put("id", list.id).put("path", list.path).put("name", list.name)
                .put("folder", list.folder).put("activityClassName", list.activityClassName)
                .put("activityName", list.activityName).put("shuffleMode", list.shuffleMode.name())
                .put("order", list.order.name()).put("repeatMode", list.repeatMode.name())
                .put("timestamp", list.timestamp).put("currentIndex", list.getCurrentIndex())
                .put("items", items);
    }

    /**
     * shuffleMode, order, repeatMode, timestamp, items and each item's type are required, and a
     * missing one throws JSONException; the other fields fall back to null, "" or 0.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist list = Playlist.empty();
        list.id = json.optString("id", null);
        list.path = json.optString("path", null);
        list.name = json.optString("name");
        list.folder = json.optString("folder");
        list.activityClassName = json.optString("activityClassName");
        list.activityName = json.optString("activityName");
        list.shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
        list.order = Playlist.Order.valueOf(json.getString("order"));
        list.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        list.timestamp = json.getLong("timestamp");
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.uri = entry.optString("uri", null);
            item.title = entry.optString("title", null);
            item.description = entry.optString("description", null);
            item.album = entry.optString("album", null);
            item.artist = entry.optString("artist", null);
            item.date = entry.optString("date", null);
            item.season = entry.optString("season", null);
            item.episode = entry.optString("episode", null);
            item.pubDate = entry.optString("pubDate", null);
            item.duration = entry.optInt("duration");
            item.type = AudioItem.Type.valueOf(entry.getString("type"));
            list.items.add(item);
        }
        // A file without currentIndex sets the index to -1.
        list.setCurrentIndex(json.optInt("currentIndex", -1));
        return list;
    }
}
