/*
 * Shows a podcast playlist in a RecyclerView, plays it through a bound AudioService and downloads
 * episodes through a bound AudioCacheService. onCreate either builds the playlist from four
 * string-array resources or asks the playlist manager service to load or expand a saved one; the
 * manager answers with local broadcasts, and PlaylistManagerReceiver swaps in the new playlist,
 * syncs it with the audio service and refreshes the adapter. onStart binds both services and
 * registers four receivers, and onStop saves, cancels work, unbinds and unregisters them, so each
 * start is paired with a stop. CacheStatusTask matches cache records against files on storage and
 * against the player in the background. Context-menu group ids pick the action and item ids carry
 * the list position.
 */
package com.mivorio.dev476632.app478969;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as the click listener for the transport buttons and as both listeners of the
 * PlaylistAdapter that refreshAdapter creates with this activity passed in.
 */
public class Podcast12978 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Saved-playlist file name handed to the playlist manager for load, expand and save, and
     * inside every play intent's nested load intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast12978_playlist.json";
    /**
     * Preloaded into the cache service next to "audio_cache.dat"; a LOADED broadcast for either
     * name reruns the cache check.
     */
    private static final String CACHE_FILENAME = "Podcast12978_cache.dat";
    /**
     * Managed-dialog ids; onCreateDialog builds each one and onPrepareDialog fills it or starts
     * its fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Static, so every instance shares it; while true, onCreateItemContextMenu offers the download
     * entries for uncached remote items.
     */
    private static boolean downloadEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Uri of the live stream whose last info query came back empty; isNewHtml compares against it
     * so that stream is not queried again, and it is saved under "LastBad7Html" so this survives
     * recreation. Volatile because it is read from state-saving and dialog code while info results
     * are posted back.
     */
    volatile String lastBadHtml;
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1
     * means nothing is pending. Each dialog exit, permission result and settings return resets it
     * together with pendingRequestItem.
     */
    private int pendingRequestGroup = -1;
    /**
     * Playlist position of the item waiting on the permission steps; onRequestPermissionsResult
     * reads it instead of getting it back from the system.
     */
    private int pendingRequestItem = -1;

    private AudioService audioService;
    /**
     * Set only once the connection callback arrives; onServiceDisconnected clears it but leaves
     * audioService in place until onDestroy.
     */
    private boolean serviceConnected = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection arrives, and onStop unbinds only when it is set.
     */
    private boolean bindRequested = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the reference held in the in-process binder; the null
            // check on audioService below covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so the current index and state live in one object shared
                    // by both; a different, non-empty playlist in the service is left playing
                    // untouched.
                    if (playlist.isSameAs(serviceList)) {
                        // We got the right playlist
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so this activity's list becomes
                    // the service's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // Playback state is known now, so the cache records can be reconciled with what
                // the service is playing.
                cacheTask = new CacheStatusTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // autoPlayIndex comes from the launching intent's "AutoPlayTrack" extra; it is
                // consumed once, here or in refreshAdapter, and reset to -1 so a later connection
                // does not replay it. Unlike refreshAdapter, this path plays whatever the service
                // is doing.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private CacheStatusListener playlistData;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same cast through the in-process binder as the audio connection; the select and
            // preload pair also runs in onStart when the service is already bound.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.select("audio_cache.dat");
            cacheService.preload(CACHE_FILENAME);

            // The service only gets the cache when it is playing this activity's playlist.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            // The adapter reads cache status from the service through this listener; it is cleared
            // again on disconnect and in onStop, so rows never query an unbound service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusListener(cacheService);
            }

            cacheTask = new CacheStatusTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // playlistData and the adapter's listener are dropped, but cacheService keeps its
            // reference until onStop clears it.
            cacheBound = false;
            playlistData = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusListener(null);
            }
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible; blinkVisible is
     * toggled after use, so the label alternates on every run.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and the time label, then reposts itself one
     * second later only while the service is playing, so the updates stop by themselves after a
     * pause or stop and need a new post to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the bar gets that value and the
                // label shows "0:00" instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    // The label is looked up lazily because onCreate never fetches it; the same
                    // lazy lookup appears in AudioServiceReceiver.
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatTime(pos));
                    }
                } else {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Local broadcasts only reach receivers in this process; all four receivers below are
     * registered through this manager.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Re-read from the preferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * The playlist shown in the list; it is replaced by onServiceConnected when the service holds
     * the same list, and by PlaylistManagerReceiver after a load or expansion.
     */
    private Playlist playlist;

    /**
     * Only the most recent task is tracked; onStop cancels it, and each bind or LOADED broadcast
     * starts a new one.
     */
    private CacheStatusTask cacheTask;
    /**
     * Made once and reused, so repeated taps on the repeat indicator replace the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private int lastSeekHint = -536870913;
    private int lastSeekHintCopy = -536870913;

    /**
     * These three flags gate the ringtone, notification and alarm groups in onContextItemSelected;
     * an action runs only while its flag is true.
     */
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;

    /**
     * Held so showRefreshProgress and hideRefreshProgress can expand or collapse its action view;
     * null while the refresh action is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested before the refresh menu item existed; onCreateOptionsMenu
     * shows it once the item is made. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager rather than from resources; onRestart
     * and onStop act only when it is true.
     */
    private boolean playlistExpandable;

    private boolean blinkVisible = false;

    /**
     * Created on the main thread with the activity, so runnables posted from info-task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads it from SettingsHelper; the category name is the last fallback for
     * share text.
     */
    int categoryId = -1;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int displayRotation = -1;

    /**
     * shareEnabled controls the share entry in the item context menu and its handler; shareVisible
     * controls the toolbar share item.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * When true and no autoPlayIndex is set, the first track is played once both the playlist and
     * the service are ready; onCreate clears it.
     */
    private boolean pendingRefresh;
    /**
     * Track to start automatically, or -1 for none.
     */
    private int autoPlayIndex = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Last toolbar colour reported by the base class, kept unless the report is -1.
     */
    private int toolbarColor;

    /**
     * Wraps the play intent in a service PendingIntent; distinct request codes keep PendingIntents
     * for different tracks from matching each other, since extras are not part of PendingIntent
     * matching.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackNumber, String requestTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackNumber, requestTitle), 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the manager prefix and a non-empty title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackNumber, String requestTitle) {
        Intent intent = new Intent("com.mivorio.dev476632.app478969.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app478969.extra.TRACK_INDEX", trackNumber);
        intent.putExtra("com.mivorio.dev476632.app478969.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev476632.app478969.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev476632.app478969.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast12978_PlaylistManager.getPrefix());
        if (requestTitle != null && !requestTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev476632.app478969.extra.TITLE", requestTitle);
        }

        // Nests a PendingIntent that starts the playlist manager's load of the saved file, with
        // its own fresh request code, so whoever receives the play intent also holds a way to
        // reload the saved playlist.
        Intent loadIntent = Podcast12978_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev476632.app478969.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds the share text "title (album, artist, date) uri", joining only the non-empty parts
     * with ", ". Example: title "Ep 1", no album, artist "Ann", no date gives "Ep 1 (Ann) "
     * followed by the uri. With no title, only a non-empty uri is used; the result is then passed
     * to the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addYear = year != null && year.length() > 0;
                if (addAlbum || addArtist || addYear) {
                    title += " (";
                    if (addAlbum) {
                        title += album;
                        if (addArtist) {
                            title += ", " + artist;
                        }
                        if (addYear) {
                            // The stored date string is parsed by DateParser and shown as an
                            // abbreviated local date, with the same format in all three branches.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (addArtist) {
                            title += artist;
                            if (addYear) {
                                Date date = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (addYear) {
                                Date date = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                result = title + item.uri;
            } else {
                String text = item.uri;
                if (text != null && text.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Negative positions are ignored, such as the -1 RecyclerView reports for a row with no
     * adapter position. The playlist is published through the manager's static setter so the
     * episode screen can read it, and CLEAR_TOP reuses an existing episode screen in the task.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast12978_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast12978_PlaylistManager.setPlaylist(playlist);

        // The launch is handed to AdLoader with an ActivityLauncher, so the episode screen opens
        // through the interstitial path.
        AdLoader.runWithInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            boolean appIsPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist());
            boolean itemIsPlaying = appIsPlaying && playlist.isCurrentIndex(position);

            // Remote items with no local file and no cached copy get the download and stream
            // entries; any other item is treated as playable from what is already there.
            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasCachedFile(item.uri)) {
                // download and download & play
                if (downloadEnabled) {
                    // Download is offered only when the item is not already queued, downloading,
                    // downloaded or playing; download-and-play is also hidden while the item is
                    // streaming.
                    CacheItem.Status status = cacheService.getStatus(item.uri);
                    boolean canDownload = status != CacheItem.Status.QUEUED
                            && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED
                            && status != CacheItem.Status.PLAYING;
                    if (canDownload) {
                        if (cacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // cancel download
                boolean canceling = cacheService != null && cacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING;
                if (canceling) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // can stream
                CacheItem.Status streamStatus = cacheService.getStatus(item.uri);
                // Streaming is hidden while the item streams, downloads, is downloaded or plays.
                // Example: a QUEUED item shows no download entries but does show Stream.
                boolean canStream = streamStatus != CacheItem.Status.STREAMING
                        && streamStatus != CacheItem.Status.DOWNLOADING
                        && streamStatus != CacheItem.Status.DOWNLOADED
                        && streamStatus != CacheItem.Status.PLAYING;
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // In this branch pause, stop and rewind follow the live service state, while the
                // other branch follows playlist.state.
                if (itemIsPlaying && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (itemIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // play
                AudioService.State playerState = playlist.state;
                // Play is shown unless this item is the service's current one and the playlist
                // state is Playing.
                if (!itemIsPlaying || playerState != AudioService.State.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (itemIsPlaying) {
                    if (playerState == AudioService.State.Playing ||
                            playerState == AudioService.State.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.State.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when a cached file exists for the item.
                if (item != null && cacheService.hasCachedFile(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void requestStoragePermission(int type, int item) {
        // The type and item are stored first because the answer can arrive later in
        // onRequestPermissionsResult or in a dialog callback.
        pendingRequestGroup = type;
        pendingRequestItem = item;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog asks first; only its positive button sends the system request,
            // with the pending group as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestGroup = -1;
                                pendingRequestItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast12978.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestGroup);
                                break;
                            default:
                                pendingRequestGroup = -1;
                                pendingRequestItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestGroup = -1;
                        pendingRequestItem = -1;
                    }
                });
            } else {
                // request permission
                // result is in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // permission is granted, so carry on
            switch (type) {
                // Permission is already held: 1, 2 and 3 map to the ringtone, notification and
                // alarm types, and the pending pair is cleared at once.
                case 1:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestGroup = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist, passing how old a saved copy may be.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.action.LOAD", null,
                this, Podcast12978_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app478969.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev476632.app478969.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under
     * "REPEAT_MODE"; commit writes synchronously. A toast appears only for a non-empty message, so
     * the menu paths, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app478969.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12978_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. The
        // permission is checked again rather than trusting resultCode; if granted and a request is
        // still pending, flow moves on to the storage-permission step, otherwise the pending pair
        // is dropped.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                // Permission was granted, so see if someone wants to
                // save the file
                if (pendingRequestGroup != -1 && pendingRequestItem != -1) {
                    requestStoragePermission(pendingRequestGroup, pendingRequestItem);
                }
            } else {
                pendingRequestGroup = -1;
                pendingRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * State of the track-info dialog, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill the dialog after recreation.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfo;
    InfoTask infoTask;

    /**
     * Receives the fetched info and shows it on the UI thread. The task and pending item are
     * cleared first, so the progress dialog's cancel listener and state saving no longer see a
     * fetch in flight.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackInfo info) {
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // No usable info: only the episode title is shown and the stream uri is
                    // remembered so it is not queried again. Otherwise the title gains the song
                    // title after a blank line, and the stream block lists online status, current
                    // and unique listeners, peak, maximum and bitrate on separate lines.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        // Remembered, so a live stream that gave no data is not queried again.
                        lastBadHtml = item.uri;
                    } else {
                        String seperator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + seperator + seperator + info.getSongTitle()
                                : item.title;
                        trackInfoShoutcast = getString(info.serverStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackInfoShoutcast += seperator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += seperator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners);
                        trackInfoShoutcast += seperator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners);
                        trackInfoShoutcast += seperator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    // Artist, album and year are cleared, so showInfoSection hides those sections;
                    // only the title, stream block and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    // The progress dialog is removed before this, so the info dialog replaces it
                    // rather than stacking on top of it.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The same click listener serves both buttons, which is why the listeners passed in switch on
     * BUTTON_POSITIVE and BUTTON_NEGATIVE; back or a touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                       DialogInterface.OnClickListener okClick,
                                       DialogInterface.OnCancelListener cancelClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick).setOnCancelListener(cancelClick).create().show();
    }

    /**
     * A null uri counts as already seen, so such a live stream gets empty info without a query.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Always explains first; the positive button opens the system write-settings screen for this
     * package with request code 50, whose return is handled in onActivityResult.
     */
    private void requestWriteSettings(int type, int item) {
        pendingRequestGroup = type;
        pendingRequestItem = item;

        // Show an explanation to the user *asynchronously*
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestGroup = -1;
                        pendingRequestItem = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app478969"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestGroup = -1;
                        pendingRequestItem = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestGroup = -1;
                pendingRequestItem = -1;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12978_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read from settings only while unset, using -1 as the unset marker.
        if (categoryId == -1) {
            categoryId = SettingsHelper.getCategoryId(this);
        }

        boolean restoringInfo = false;
        // restoringInfo turns true if the info dialog was showing or a fetch was in progress, and
        // onCreate uses it when choosing the saved-playlist age.
        if (savedInstanceState != null) {
            restoringInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved status text again; setStatusText also stores it back into the
                // field.
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // A fresh instance never auto-plays the first track.
        pendingRefresh = false;

        // While the manager is idle, the playlist is either loaded from the manager (expandable)
        // or built here from resources; while it is busy, the activity waits for its broadcast and
        // shows refresh progress if an expansion is running.
        if (!Podcast12978_PlaylistManager.isWorking(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Expandable playlist
                needRefreshAction = true;
                // A saved playlist up to a day old is used. While the track info dialog is showing
                // or being restored, 0 is passed instead.
                loadPlaylist(!trackInfoShowing && !restoringInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist manually
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Podcast12978/podcast_playlist_0";
                builder.state = Playlist.Builder.State.BUILDING;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Podcast12978_track_files);
                String[] titles = res.getStringArray(R.array.Podcast12978_track_titles);
                String[] descriptions = res.getStringArray(R.array.Podcast12978_track_descriptions);
                String[] types = res.getStringArray(R.array.Podcast12978_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.BUILDING;
                boolean cancelled = false;
                if (files != null && titles != null && descriptions != null && types != null &&
                        files.length == titles.length && files.length == descriptions.length &&
                        files.length == types.length) {
                    builder.items = new ArrayList<>(files.length);
                    for (int i = 0, length = files.length; i < length; i++) {
                        // The loop stops as soon as the builder state reads CANCELLED, and the
                        // DONE state and timestamp are then not set.
                        if (builder.state == Playlist.Builder.State.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String fileString = files[i];
                        // Each type string must name an AudioItem.Type constant; valueOf throws
                        // IllegalArgumentException otherwise.
                        AudioItem.Type typeEnum = AudioItem.Type.valueOf(types[i]);
                        AudioItem.Builder audioBuilder = new AudioItem.Builder();
                        audioBuilder.uri = fileString;
                        audioBuilder.title = titles[i];
                        audioBuilder.description = descriptions[i];
                        audioBuilder.type = typeEnum;
                        AudioItem item = audioBuilder.build();
                        builder.items.add(item);
                    }
                }

                if (!cancelled) {
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.DONE;
                }
                builder.order = Playlist.Order.MANUAL;

                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.mivorio.dev476632.app478969.Podcast12978_Episode";
                playlist = builder.build();
                // At this point the audio service has not been bound (binding starts in onStart),
                // so refreshAdapter skips its auto-play part and onServiceConnected starts the
                // requested track instead.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is worked out again; after recreation the
                // saved values already set it.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Podcast12978_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog cancels the fetch and removes
     * the dialog, so the next showDialog builds a new one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read the dialog's text and scroll views through it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Closing by OK or by cancel clears trackInfoShowing, so
                        // onSaveInstanceState stops recording the dialog as open.
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    // The scroll is posted so it runs after the dialog lays out its text; the
                    // offset comes from the saved instance state.
                    final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams are queried through the stream-info task unless their uri is the
                // one recorded as returning nothing, in which case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new InfoTask.Listener() {
                            @Override
                            public void onInfoReady(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        infoTask = task;
                        task.execute(item.uri);
                        // Each launch returns early so the removeDialog at the end of this branch
                        // does not close the progress dialog while a fetch runs.
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                gettingTrackInfo = item;
                InfoTask.Listener listener = new InfoTask.Listener() {
                    @Override
                    public void onInfoReady(TrackInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Assets are opened relative to the playlist folder. Example: folder
                        // "podcast" and uri "a.mp3" open "podcast/a.mp3"; a null or empty folder
                        // opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                infoTask = task;
                task.execute(item.uri);
                return;
            }

            // No item is waiting, so the progress dialog is removed on the next loop pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    // Shows or hides one heading/line/text group of the track info dialog;
    // returns true if the text view was filled
    private boolean showInfoSection(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = trackInfoView.findViewById(textId);
        // Null and empty count the same. Example: trackInfoArtist "" hides the artist heading,
        // line and text together. The text view keeps any earlier text while hidden, and false is
        // returned when the text view is missing even if there is text.
        boolean hasText = text != null && text.length() > 0;
        int visibility = hasText ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (textView != null) {
            if (hasText) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
            return hasText;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Intents assigned below are started once after the switch; the branches that start their
        // own set intent back to null so nothing launches twice.
        Intent intent = null;
        boolean processed = false;

        switch (id) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                processed = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved first so restoreScrollPosition, called from
                // refreshAdapter after the expansion arrives, returns to it.
                saveListPosition();
                expandPlaylist();
                processed = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                // Goes to the episode screen only when the service plays this playlist and it has
                // a current index, the same test that onPrepareOptionsMenu uses for the item's
                // visibility.
                boolean canGoto = false;
                if (playlist != null && audioService != null) {
                    boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (currentList && trackIndex != -1) {
                        canGoto = true;

                        intent = new Intent(this, Podcast12978_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast12978_PlaylistManager.setPlaylist(playlist);

                        startActivity(intent);
                        intent = null;
                    }
                }
                if (!canGoto) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    intent = null;
                }
                processed = true;
                break;
            // The shuffle items leave processed false, so they fall through to the superclass.
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items also stay unprocessed and go to the
                // superclass.
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);

                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);

                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);

                    processed = true;
                }
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text, unless it equals the
                // no_track string, followed by the current item's uri; next the current playlist
                // item through describeItem; last the category name.
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String showTitle = audioService.getNowPlayingText();
                    if (showTitle != null && showTitle.length() > 0 &&
                            !showTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, showTitle);
                    }
                    AudioItem itemInfo = audioService.getCurrentItem();
                    if (itemInfo != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += itemInfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem itemInfo = playlist.getCurrentItem();
                    message = describeItem(itemInfo);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            SettingsHelper.getCategoryName(this, categoryId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                intent = null;

                processed = true;
                break;
            }
        }

        if (intent != null) {
            startActivity(intent);
        }

        // Unhandled items, and handled items alike, report true only when this switch or the
        // superclass handled them.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are rechecked: an EXPANDED status from the manager triggers a
        // new expansion, and a SAVED status loads the saved copy if it is under a day old.
        if (playlistExpandable) {
            // Check if playlist has changed
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast12978_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode is re-read on every start so preference changes made elsewhere take
        // effect.
        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Binds with BIND_AUTO_CREATE; onServiceConnected finishes the hand-over of the playlist.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app478969.audio.action.START",
                    null, Podcast12978.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app478969.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, on the application context, so it
            // keeps running after onStop unbinds it; BIND_IMPORTANT raises its priority while
            // bound.
            Intent intent = new Intent("com.mivorio.dev476632.app478969.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.select("audio_cache.dat");
            cacheService.preload(CACHE_FILENAME);
        }

        // Each receiver is registered only while its field is null, and onStop nulls it after
        // unregistering, so registration and unregistration stay paired.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478969.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478969.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app478969.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app478969.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app478969.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app478969.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478969.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app478969.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless the manager reports it
        // already saved.
        if (playlistExpandable && !Podcast12978_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only a requested bind is undone; the flags are reset so the next onStart binds again.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        // The adapter's cache listener is cleared before the cache service is asked to save and is
        // unbound, so rows stop querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusListener(null);
        }

        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so they are looked up again; hideRefreshProgress collapses
        // the refresh action and clears refreshInProgress.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and asks it to start at the playlist's
            // current index, or at 0 with no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Podcast12978.this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Podcast12978.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Podcast12978.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next are sent to it; otherwise
                // only the local current index moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, Podcast12978.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Podcast12978.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service plays this playlist and a
        // current index exists.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                enabled = currentList && trackIndex != -1;
            }
            gotoItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is either pinned to the toolbar with its icon or removed from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; if progress was requested before the menu
        // existed, it is shown now that the item does.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the list position set in onCreateItemContextMenu; -1 marks entries that
        // belong to the superclass.
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean logEvent = false;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first make sure settings can be written, through requestWriteSettings
            // if needed, and then go through the storage-permission step before the sound is set.
            case 1: {
                if (ringtonePermissionPending) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStoragePermission(1, itemIndex);
                    } else {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationPermissionPending) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStoragePermission(2, itemIndex);
                    } else {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmPermissionPending) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStoragePermission(3, itemIndex);
                    } else {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            }
            case 4: {
                // Shares describeItem's text for the item at that position, or shows a toast when
                // there is no playlist or no item there.
                if (shareEnabled) {
                    Intent intent = null;
                    int messageId = 0;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String message = describeItem(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        SettingsHelper.getCategoryName(this, categoryId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }

                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // Storing the item before showDialog lets onPrepareDialog pick it up and start the
                // fetch.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        gettingTrackInfo = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    // Download and play applies only to remote items that are not live streams.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from those of
                        // other tracks.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, itemIndex, item.title, requestCode);
                        if (pendingIntent != null) {
                            // Without a bound cache service, the same download is requested by
                            // intent, with the play PendingIntent attached as the autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev476632.app478969.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    // Plain download: a bound service gets a direct call, otherwise a DOWNLOAD
                    // intent with AUTOPLAY false is sent.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev476632.app478969.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which resumes from the cached progress.
            case 14:
            case 15:
                playTrack(itemIndex);
                logEvent = true;
                break;
            case 16:
                // Pause and stop act only when the item is the service's current track in this
                // playlist.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Podcast12978.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Podcast12978.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Rewinding the current track seeks the player to 0 and zeroes its stored
                // progress; for another track only the stored progress is zeroed. The list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        // Delete goes to the bound service directly, or by DELETE intent when
                        // unbound.
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev476632.app478969.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Play actions and download and play mark an analytics event.
        if (logEvent) {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause for restoreScrollPosition to use.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone types sent by requestStoragePermission; on a grant the
        // stored position is used. The pending pair is cleared afterwards for every code, granted
        // or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestGroup = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled before super.onDestroy, and the service reference is dropped
        // so nothing holds the stopped service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys must match the ones onCreate reads. The scroll offset is read from the live
        // view and written only while the info dialog is showing; onCreate falls back to 0 without
        // it.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * True only when the service is present and plays the same playlist as this activity, judged
     * by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no write-settings permission to ask for, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE means no phone service; GSM, CDMA, other phone types and a missing
     * TelephonyManager all count as having one.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasService = false;
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_GSM:
                    hasService = true;
                    break;
            }
        }

        return hasService;
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set first; the item itself comes from the adapter, so without
            // an adapter or an item at that position nothing plays.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Podcast12978.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app478969.extra.TRACK_INDEX", position);
            // Saved cache progress of 0 or more is passed as the starting seek position.
            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Dropped so setStatusText looks the title view up again.
            trackTitleView = null;
            // If the service is not connected yet, the same play intent is used to bind, so
            // onServiceConnected will follow.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks external storage, the item, that it is not a live stream and, for ringtones, that the
     * device has phone service, then starts SetRingtoneService with the item, the playlist folder
     * and the type; its result comes back as broadcasts.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            int messageId = 0;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev476632.app478969.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev476632.app478969.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev476632.app478969.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    messageId = R.string.error_could_not_get_selected_item;
                }
            } else {
                messageId = R.string.error_no_playlist;
            }

            if (messageId != 0) {
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for anything else;
     * setAsRingtone only passes those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast12978_PlaylistManager.class);
        // A template playlist is published through the manager's static setter before the EXPAND
        // request starts, so it is in place when the manager builds the expanded list from the
        // four resource arrays.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Podcast12978/podcast_playlist_0";
        builder.order = Playlist.Order.MANUAL;

        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app478969.Podcast12978_Episode";

        Podcast12978_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev476632.app478969.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast12978_track_files);
        intent.putExtra("com.mivorio.dev476632.app478969.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast12978_track_titles);
        intent.putExtra("com.mivorio.dev476632.app478969.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast12978_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app478969.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast12978_track_types);
        intent.putExtra("com.mivorio.dev476632.app478969.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev476632.app478969.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The answer arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and both paths hide
        // this progress.
        showRefreshProgress();
    }

    private void setStatusText(String message) {
        // The text is stored even if the view is missing, so onSaveInstanceState still saves it.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both listeners and the cache
        // service, which may still be null; later calls swap in the playlist and attach the cache
        // service once it exists.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, cacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStatusListener(cacheService);
                }
            }
        }

        restoreScrollPosition();

        // Auto-play only starts when the service is stopped, or paused on another playlist, so
        // current playback is not cut off. Example: the service is playing this same list, so
        // autoPlayIndex is discarded without playing.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Built, loaded and expanded playlists all take SEQUENTIAL from here.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the list scrolls to position 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0. The player state name and
            // the current track are written alongside the position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshProgress() {
        boolean showProgress = true;

        // With the refresh item present its action view is expanded now; otherwise
        // refreshInProgress stays true so onCreateOptionsMenu shows the progress later.
        if (refreshMenuItem != null) {
            showProgress = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshInProgress = showProgress;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.action.SAVE", null,
                this, Podcast12978_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app478969.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is published to the manager before the SAVE request that writes it to
        // PLAYLIST_FILENAME.
        Podcast12978_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs in the background to align cache records with files on storage and with the player,
     * then redraws the list only if something changed and the task was not cancelled.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arguments) {
            boolean changed = false;
            // Taken once: onStop and onDestroy clear the fields on the main thread meanwhile.
            AudioCacheService cacheService = Podcast12978.this.cacheService;
            AudioService audioService = Podcast12978.this.audioService;

            if (playlist != null && cacheService != null) {
                boolean externalStorageAvailable;

                // Read-only storage counts as available because the task only checks whether
                // cached files exist.
                String state = Environment.getExternalStorageState();
                externalStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(state) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean downloadable = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    // When the service plays another playlist, its item is replaced by
                    // AudioItem.empty(), so the per-item match below compares against a
                    // placeholder.
                    boolean itemPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem serviceItem = itemPlaying ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    for (int i = 0, size = playlist.size(); i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean itemIsPlaying = item.isSameAs(serviceItem);

                        // A record marked downloaded whose file is missing loses the flag; a
                        // record whose status is DOWNLOADED but lacks the flag gets it if the file
                        // exists, or is reset to NONE if not.
                        if (cacheService.isInCache(uri)) {
                            CacheItem record = cacheService.getCacheItem(uri);
                            if (record.downloaded) {
                                boolean exists = externalStorageAvailable && cacheService != null &&
                                        record.fileName != null && record.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(record.fileName)).exists();
                                if (!exists) {
                                    cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (record.status == CacheItem.Status.DOWNLOADED) {
                                boolean exists = externalStorageAvailable && cacheService != null &&
                                        record.fileName != null && record.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(record.fileName)).exists();
                                if (exists) {
                                    cacheService.setFlag(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status recordStatus = record.status;
                            // When downloads are allowed, queued remote non-live items are
                            // requested again.
                            if (downloadable && recordStatus == CacheItem.Status.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if (recordStatus == CacheItem.Status.PLAYING ||
                                    recordStatus == CacheItem.Status.STREAMING) {
                                if (!itemPlaying || !itemIsPlaying) {
                                    cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if (itemPlaying && itemIsPlaying) {
                            // The currently playing item has been linked with the audio
                            // service, so update the cache with its info
                            CacheItem.Status newStatus = CacheItem.Status.NONE;
                            // The service's current item takes STREAMING or PLAYING while playing,
                            // PAUSED while paused; any other state leaves its record alone.
                            if (audioService.isPlaying()) {
                                newStatus = audioService.isStreaming()
                                        ? CacheItem.Status.STREAMING
                                        : CacheItem.Status.PLAYING;
                            } else if (audioService.isPaused()) {
                                newStatus = CacheItem.Status.PAUSED;
                            }

                            if (newStatus != CacheItem.Status.NONE) {
                                cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; records that need no
                    // change skip the changed flag through continue.
                    for (int i = 0, size = playlist.size(); i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.isInCache(uri)) {
                            CacheItem record = cacheService.getCacheItem(uri);
                            if (record.downloaded) {
                                boolean exists = externalStorageAvailable && cacheService != null &&
                                        record.fileName != null && record.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(record.fileName)).exists();
                                if (!exists) {
                                    cacheService.setFlag(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (record.status == CacheItem.Status.DOWNLOADED) {
                                boolean exists = externalStorageAvailable && cacheService != null &&
                                        record.fileName != null && record.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(record.fileName)).exists();
                                if (exists) {
                                    cacheService.setFlag(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // No redraw after cancellation, as onStop has already detached the adapter's cache
            // listener.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Status changes redraw the whole list.
            if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app478969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.DELETED".equals(action)) {
                // A toast appears only when the deleted uri belongs to this playlist.
                String uri = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOf(uri);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast12978.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
                // A load of either cache file reruns the cache check and redraws the list.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals(CACHE_FILENAME))) {
                    cacheTask = new CacheStatusTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.ERROR_MESSAGE");
                // Only non-empty error messages are shown.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast12978.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All player broadcasts are ignored while the service plays another playlist or is not
            // bound.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev476632.app478969.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app478969.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing and drives both the
                    // seek bar and the time label.
                    int position = intent.getIntExtra("com.mivorio.dev476632.app478969.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev476632.app478969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app478969.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app478969.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.ERROR_MESSAGE");
                // Player errors replace the status line text.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app478969.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev476632.app478969.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this playlist is judged before the playlist field is
                // replaced, so it compares against the old list; a service with no playlist counts
                // as following.
                boolean currentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The loaded list comes from the manager's static holder, gets repeat OFF and the
                // current shuffle mode, and is synced, shown and saved again.
                Playlist loadedPlaylist = Podcast12978_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast12978_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Progress is hidden whether or not an expanded playlist was available.
                hideRefreshProgress();
            } else if ("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev476632.app478969.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusText != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING hides the progress.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }

        private void syncPlaylistWithService(Playlist playlist) {
            // Both callers pass the playlist field itself, so the comparison below is between that
            // field and the service's list.
            if (audioService != null && playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Object current = Podcast12978.this.playlist;
                    // The lists count as equal when they are the same object or when path, id,
                    // activity class, folder, shuffle, order, repeat, timestamp, items and name
                    // all match.
                    boolean listsEqual = current == serviceList;
                    if (!listsEqual) {
                        if (current instanceof Playlist) {
                            Playlist other = (Playlist) current;
                            listsEqual = ObjectUtils.areEqual(serviceList.path, other.path)
                                    && ObjectUtils.areEqual(serviceList.id, other.id)
                                    && ObjectUtils.areEqual(serviceList.activityClassName, other.activityClassName)
                                    && ObjectUtils.areEqual(serviceList.folder, other.folder)
                                    && ObjectUtils.areEqual(serviceList.shuffleMode, other.shuffleMode)
                                    && ObjectUtils.areEqual(serviceList.order, other.order)
                                    && ObjectUtils.areEqual(serviceList.repeatMode, other.repeatMode)
                                    && ObjectUtils.areEqual(serviceList.timestamp, other.timestamp)
                                    && ObjectUtils.areEqual(serviceList.items, other.items)
                                    && ObjectUtils.areEqual(serviceList.name, other.name);
                        } else {
                            listsEqual = false;
                        }
                    }

                    if (!listsEqual) {
                        // A differing list that isSameAs rejects is left alone, and the service is
                        // not given it.
                        if (!serviceList.isSameAs(playlist)) {
                            // Can't sync something that isn't the same playlist
                            return;
                        }
                        // The service's own index is kept if its item is the service's current
                        // item; otherwise the current item is looked up by equals and then by uri.
                        // Example: an item matched only by uri at position 4 sets the index to 4.
                        int trackIndex = serviceList.getCurrentIndex();
                        if (trackIndex == -1 ||
                                !AudioItem.areSame(serviceList.getItem(trackIndex),
                                        audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                trackIndex = -1;
                                if (playlist.items != null) {
                                    int playlistTrackCount = playlist.items.size();
                                    for (int i = 0; i < playlistTrackCount; i++) {
                                        if (serviceItem.equals(playlist.items.get(i))) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }

                                if (trackIndex == -1) {
                                    trackIndex = playlist.indexOf(serviceItem.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // An index that stays -1 or falls out of range leaves the current index
                        // unchanged.
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The player state is copied even when the lists were equal, so saved state
                    // and menus see the service's state.
                    playlist.state = audioService.getState();
                }

                // Reached also when the service has no playlist, which hands this one over.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }
        }
    }
}
