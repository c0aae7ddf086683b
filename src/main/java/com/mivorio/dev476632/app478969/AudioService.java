/*
 * Plays one playlist at a time through a single reused MediaPlayer. Commands arrive as
 * startService intents in onStartCommand, while bound clients call the public getters and setters
 * through the binder. A PLAY request may first wait for the playlist manager's broadcast. It then
 * goes through play and playTrack, which picks the cached file, an asset or the uri and prepares
 * asynchronously; onPrepared starts playback and onCompletion moves on. Each state change is
 * mirrored into the playlist and sent as a local broadcast.
 */
package com.mivorio.dev476632.app478969;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: the cached download when there is one and the
 * cache is in use, else the item's own source. Clients bind for its state and send the actions
 * below with startService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.mivorio.dev476632.app478969.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev476632.app478969.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev476632.app478969.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.mivorio.dev476632.app478969.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.mivorio.dev476632.app478969.audio.action.NEXT";
    private static final String EXTRA = "com.mivorio.dev476632.app478969.extra.";
    private static final String BROADCAST = "com.mivorio.dev476632.app478969.broadcast.";
    /**
     * The shared cache that both screens select.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Taken from PLAY requests and echoed in every STATE_CHANGED broadcast.
     */
    public int playerType;
    public State state = State.Stopped;
    /**
     * -1 until a track is started, and again after a different playlist is set.
     */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared before every reset; the position and duration getters
     * return placeholders while it is false.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * On unless a client turns it off: the episode screen and a play PendingIntent fired after a
     * download never set it, and both mean the downloaded file.
     */
    private boolean useCache = true;
    /**
     * Turned on by each play request; otherwise changed only through setActive.
     */
    private boolean active;
    /**
     * Milliseconds to seek to once preparation finishes.
     */
    private int seekOnPrepare;

    /**
     * A PLAY request that waits for the playlist manager to load the playlist.
     */
    private Intent pendingPlay;
    private BroadcastReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The previous player type is kept when the extra is absent.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Example: with playlist "a" loaded, a request naming "b" counts as missing and loads
            // first. Without a load intent the request goes straight to play, which reports an
            // error for an empty playlist.
            boolean missing = playlist == null || playlist.size() == 0
                    || (playlistId != null && !playlistId.equals(playlist.id));
            if (missing && loadIntent != null) {
                loadPlaylist(intent, loadIntent);
            } else {
                play(intent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playTrack(playlist.previous(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // -1 from next means there is no track to advance to, and nothing changes.
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index != -1) {
                    playTrack(index, 0);
                }
            }
        }
        // The service is not recreated on its own after being killed.
        return START_NOT_STICKY;
    }

    /**
     * Asks the playlist manager named by the intent for the playlist; the PLAY request is
     * carried out once it is loaded.
     */
    private void loadPlaylist(Intent playIntent, PendingIntent loadIntent) {
        // A newer request replaces the waiting one. While a receiver is registered no second one
        // is made, so the last PLAY wins.
        pendingPlay = playIntent;
        if (playlistReceiver == null) {
            // The prefix is fixed when the receiver is made; later requests with another prefix
            // reuse it.
            final String prefix = playIntent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
            playlistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // One-shot: the first of the three actions unregisters the receiver and takes
                    // the waiting request.
                    broadcastManager.unregisterReceiver(this);
                    playlistReceiver = null;
                    Intent play = pendingPlay;
                    pendingPlay = null;
                    Playlist loaded = Podcast12978_PlaylistManager.getPlaylist();
                    // Only LOADED with a non-null playlist plays; NOT_LOADED, ERROR or a missing
                    // playlist become an error broadcast.
                    if ((prefix + ".broadcast.PLAYLIST_LOADED").equals(intent.getAction()) && loaded != null) {
                        setPlaylist(loaded);
                        play(play);
                    } else {
                        broadcastError(getString(R.string.error_no_playlist));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + ".broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastError(e.getMessage());
        }
    }

    /**
     * Resumes a paused track, else starts TRACK_INDEX (found again by TITLE when the playlist has
     * changed since the request was made) at SEEK_TO.
     */
    private void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        active = true;
        // Without TRACK_INDEX, the playlist's current index is used.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        String title = intent.getStringExtra(EXTRA + "TITLE");
        AudioItem item = playlist.getItem(index);
        // When TITLE no longer matches the indexed item, the first track with that title is taken;
        // with no match, the index is kept.
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // An index of -1 falls back to the first track.
        if (index == -1) {
            index = 0;
        }
        // Resuming needs the same index; a request for another track while paused starts that
        // track at SEEK_TO.
        if (state == State.Paused && index == currentTrackIndex) {
            player.start();
            setState(State.Playing);
            return;
        }
        playTrack(index, intent.getIntExtra(EXTRA + "SEEK_TO", 0));
    }

    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        seekOnPrepare = seekTo;
        // Cleared before reset so the getters stop asking the player for position or duration.
        prepared = false;
        // Created once and then reused; reset returns it to the idle state that setDataSource
        // needs.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        try {
            // Sources are tried in order: cached download, then asset, then the uri. A cached
            // download is never marked streaming, even for a remote item.
            String cachedPath = getCachedPath(item);
            streaming = false;
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is relative to the playlist folder when one is set: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The caller owns the descriptor, and MediaPlayer allows closing it once
                // setDataSource returns.
                fd.close();
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            // Preparing and the track change are broadcast before prepareAsync, so listeners hear
            // of the new track before onPrepared reports Playing.
            setState(State.Preparing);
            Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
            send(intent);
            send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Any failure leaves the player idle and the state Stopped, and the exception's
            // message is broadcast.
            player.reset();
            setState(State.Stopped);
            broadcastError(e.getMessage());
        }
    }

    /**
     * The downloaded file of the item when the cache is in use and holds one, else null.
     */
    private String getCachedPath(AudioItem item) {
        // The shared cache must be registered with AudioCacheService. The file is also checked on
        // disk, so a record whose file is gone falls back to the item's own source.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (useCache && cache != null && cache.hasFile(item.uri)) {
            String path = cache.getPath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Ignored unless Playing, so a pause during Preparing has no effect.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        if (player != null && state != State.Stopped) {
            // The position is broadcast before reset, which discards it.
            broadcastPosition(player.getCurrentPosition());
            player.reset();
        }
        prepared = false;
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The seek is issued before start so that playback begins at the requested point.
        if (seekOnPrepare > 0) {
            mediaPlayer.seekTo(seekOnPrepare);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * Advances by the playlist's repeat mode; past the end without repeat it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A -1 from next, or no playlist, stops playback.
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index == -1) {
            stop();
        } else {
            playTrack(index, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        mediaPlayer.reset();
        prepared = false;
        setState(State.Stopped);
        broadcastError(getString(R.string.error_message, what + "/" + extra));
        return true;
    }

    @Override
    public void onDestroy() {
        // A receiver still waiting for a playlist is unregistered so it does not outlive the
        // service.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        send(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        // The uri can be null when no track is set, since the empty item carries no uri.
        intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A different playlist stops what is playing; a copy of the same playlist takes over, with the
     * current track found in it again.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        if (playlist != null && newPlaylist != null && newPlaylist.isSameAs(playlist)) {
            // The current track is found again by uri. If the new copy lacks it, currentTrackIndex
            // becomes -1 and the copy's own current index is left alone.
            currentTrackIndex = newPlaylist.indexOf(getCurrentItem().uri);
            if (currentTrackIndex != -1) {
                newPlaylist.setCurrentIndex(currentTrackIndex);
            }
        } else {
            // Stopped while the old playlist is still set, so the position broadcast names the old
            // track.
            stop();
            currentTrackIndex = -1;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The new playlist takes over the service's state.
            playlist.state = state;
        }
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Never null: AudioItem.empty() when no track is set.
     */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // 0, not -1, before preparation, unlike getCurrentPosition.
        return prepared ? player.getDuration() : 0;
    }

    /**
     * Before the track is prepared the position is kept for the start. The seek completes later,
     * so the position sent is the one asked for.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            seekOnPrepare = position;
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // streaming keeps its last value after a stop, so the state is checked as well.
        return state != State.Stopped && streaming;
    }

    public boolean isPlayingLocalFile() {
        return state != State.Stopped && !streaming;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public State getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // Falls back to the no-track string when stopped or when the title is null.
        return state != State.Stopped && item.title != null ? item.title : getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist, the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action getters let clients build command intents without the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
