/*
 * Carries one track's metadata as public fields and moves it through Parcels in a fixed field
 * order. There are two notions of sameness: isSameAs compares the uri alone, while equals also
 * compares title, description, pubDate, duration and type. hashCode uses only the uri, which keeps
 * it consistent with equals.
 */
package com.mivorio.dev476632.app478969;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, since it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are the values of the track type arrays.
     */
    public enum Type {
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance, handed out by empty().
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String date;
    public String season;
    public String episode;
    public String pubDate;
    /**
     * In seconds.
     */
    public int duration;
    /**
     * New items and Builder items default to REMOTE_FILE.
     */
    public Type type = Type.REMOTE_FILE;

    public AudioItem() {
    }

    /**
     * Reads must follow writeToParcel's order exactly, since a Parcel stores values without names.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        date = in.readString();
        season = in.readString();
        episode = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
        type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        // The uri alone can make an item local whatever its type: a REMOTE_FILE item with uri
        // "/sdcard/a.mp3" counts as local.
        return type == Type.LOCAL_FILE || (uri != null && (uri.startsWith("file:") || uri.startsWith("/")));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    /**
     * The same source: items are told apart by their uri.
     */
    public boolean isSameAs(AudioItem other) {
        // An item with a null uri is never the same as anything, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same instance; otherwise the uris decide.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // album, artist, date, season and episode are left out of the comparison.
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(pubDate, other.pubDate) && duration == other.duration
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(date);
        dest.writeString(season);
        dest.writeString(episode);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        // The type is written by name and read back with valueOf.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type = Type.REMOTE_FILE;

        /**
         * Fields the Builder lacks keep their defaults: null strings and duration 0.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
