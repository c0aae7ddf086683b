package com.mivorio.dev476632.app478969;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of audio items with a current index, and the modes the player follows.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL }

    public enum Order { MANUAL }

    /**
     * MANUAL is a next/previous request; COMPLETED is the end of a track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String path;
    public String name = "";
    public String folder = "";
    public String activityClassName = "";
    public String activityName = "";
    public List<AudioItem> items = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public Order order = Order.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public AudioService.State state = AudioService.State.Stopped;

    private int currentIndex = -1;

    public static Playlist empty() {
        return new Playlist();
    }

    /**
     * True when the shipped track list names a podcast feed, which the playlist manager expands
     * into its episodes.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Podcast12978_track_types)) {
            if (AudioItem.Type.PODCAST_FEED.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same playlist: a refreshed copy, with other items, still matches.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.areEqual(id, other.id)
                && ObjectUtils.areEqual(path, other.path)
                && ObjectUtils.areEqual(activityClassName, other.activityClassName);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the previous item; before the first it wraps to the last only when repeating all
     * tracks. Returns the new current index.
     */
    public int previous() {
        int index = getCurrentIndex() - 1;
        if (index < 0) {
            index = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : Math.min(0, size() - 1);
        }
        setCurrentIndex(index);
        return getCurrentIndex();
    }

    /**
     * Moves by the repeat mode: a finished track repeats under ONE_TRACK; past the last item it
     * wraps under ALL_TRACKS. Returns the new current index, or -1 when the list has ended, which
     * leaves the current index where it was.
     */
    public int next(AdvanceReason reason) {
        int index = getCurrentIndex();
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && index != -1) {
            return index;
        }
        index++;
        if (index >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
                return -1;
            }
            index = 0;
        }
        setCurrentIndex(index);
        return index;
    }

    public static class Builder {

        public enum State { BUILDING, CANCELLED, DONE }

        public String path;
        public State state = State.BUILDING;
        public List<AudioItem> items;
        public long timestamp;
        public Order order = Order.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The playlist's id is its path; its name is the app's label.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.path = path;
            playlist.name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            playlist.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            playlist.timestamp = timestamp;
            playlist.order = order;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (activityClassName != null) {
                playlist.activityClassName = activityClassName;
                playlist.activityName = activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
            }
            return playlist;
        }
    }
}
