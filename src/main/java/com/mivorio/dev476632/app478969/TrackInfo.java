package com.mivorio.dev476632.app478969;

/**
 * What an info task found out about a track: the song title and, for a live stream, the
 * SHOUTCAST server's statistics.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared "nothing found" result; callers compare against it by reference.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
