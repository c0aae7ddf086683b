/*
 * Shows one podcast episode from a playlist and controls its playback, using AudioService to play
 * and AudioCacheService for downloads, cache status and saved positions. onStart loads the
 * playlist, binds both services and registers three local broadcast receivers, and onStop undoes
 * all of it, so the service references are usable only between those two calls. The shown episode
 * is held in playlist and trackIndex: loadTrack fills the views from the item and then syncs
 * buttons, seek bar, status text and menu items with the services. Taps, options items and context
 * items 11 to 19 send action intents to the services or call them directly. Broadcasts from the
 * services then update the seek bar, status text, play and pause buttons and menu visibility.
 */
package com.mivorio.dev476632.app478969;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides MivorioActivity hooks for layout, toolbar colour, ads, navigation and analytics. The
 * inner listeners, service connections and receivers read and write this activity's fields
 * directly, so all of them run against the state of the one episode on screen.
 */
public class Podcast12978_Episode extends MivorioActivity
{
    /**
     * Static, so every instance shares it. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete items and the context menu leaves out its two download entries.
     */
    private static boolean downloadEnabled = true;

    /**
     * Index of this activity in the first resource array that lists it, or -1 until onCreate finds
     * it. loadTrack passes it to SettingsHelper.getActivityLabel.
     */
    int parentClassIndex = -1;

    /**
     * Index in playlist of the episode on screen, or -1 while none is loaded. It is restored from
     * the "Track" key in onCreate and otherwise set only by loadTrack, after the playlist has
     * yielded an item there. It is compared with the service's currentTrackIndex to decide whether
     * playback concerns this episode.
     */
    private int trackIndex = -1;

    /**
     * Read in onCreateOptionsMenu: true shows share as an action with its icon, false removes the
     * item from the menu.
     */
    private boolean shareVisible = true;
    /**
     * Background colour from the toolbar swatch, also painted onto the controls and header
     * layouts.
     */
    private int toolbarColor;

    /**
     * Mode used by the play button and context item 15, read again from PodcastPreferences in
     * every onStart. In STREAM mode a remote episode that is not cached is streamed, and otherwise
     * it is downloaded first.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Tint for the play and pause icons and for the time, status, track and date texts. It keeps
     * this starting value until applyThemeColor gets a colour from the theme or the toolbar
     * swatch.
     */
    private int themeColor = 0xdfffffff;

    /**
     * Static helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop. Taps and broadcasts can
     * arrive before the bind completes, so each use checks it for null.
     */
    private AudioService audioService;
    /**
     * Playlist shown here. The service connection may swap it for the service's own instance when
     * both describe the same list, so the current index the service moves becomes visible through
     * this field.
     */
    private Playlist playlist;

    // widgets
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons. updatePlayPauseButtons points its click
     * listener at whichever action the visible button performs.
     */
    private View buttonsView;
    private TextView statusText;
    private SeekBar seekBar;

    /**
     * Kept from onCreateOptionsMenu so updateMenuItems and updateGotoMenuItem can toggle them
     * between menu preparations; all four stay null until the menu is first created.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by the download receiver and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    private TextView timeTotalText;
    private TextView timeCurrentText;

    /**
     * Obtained in onCreate. All three receivers are registered with it, so they only get
     * broadcasts sent through LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Phase of the blinking current-time text: the blink runnable applies it and then flips it.
     */
    private boolean statusVisible;

    /**
     * The Bound flags turn true in onServiceConnected. The Requested flags are set as soon as
     * bindService is called, so onStart does not bind again while a connection is pending, and
     * onStop unbinds only when a bind was actually requested.
     */
    private boolean serviceBound, serviceBindRequested;
    private boolean cacheBound, cacheBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Created with the activity on the main thread. It restores the status text 4500 ms after a
     * delete broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Single instance, so updatePlayPauseButtons can hand the same object to the buttons view each
     * time.
     */
    private PlayClickListener playListener = new PlayClickListener();

    /**
     * Starts the shown episode in the mode read from preferences. It is attached to the play
     * button and, while nothing is playing, to the whole buttons view.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view)
        {
            playEpisode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    // click listener for pause button
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Attached to the pause button and, while playing, to the buttons view. pausePlayback pauses
     * only when the service is on this episode of this playlist.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view)
        {
            pausePlayback();
        }
    }

    // audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Reconciles the screen's playlist with the one the service holds, then shows the
        // service's live state.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service instance. If that reference yields
            // null, the connection is ignored and serviceBound stays false.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (audioService == null)
            {
                return;
            }

            // bind successful
            serviceBound = true;

            // update the seek bar
            updateSeekBar();

            // check if the service has a playlist
            if (playlist != null)
            {
                // check if our playlist is active and update it's track index
                Playlist serviceList = audioService.getPlaylist();
                // A missing or empty service playlist counts as free, so ours is handed over in
                // the else branch below.
                if (serviceList != null && serviceList.size() != 0)
                {
                    // For the same list, adopt the service's instance so getCurrentIndex and state
                    // reflect what the service is doing.
                    if (playlist.isSameAs(serviceList))
                    {
                        playlist = serviceList;
                    }
                    else
                    {
                        // Another list is loaded, and it is replaced only if it is not preparing,
                        // playing or paused; otherwise the service keeps its list and this screen
                        // keeps its own.
                        if (serviceList.state != AudioService.State.Preparing &&
                                serviceList.state != AudioService.State.Playing &&
                                serviceList.state != AudioService.State.Paused)
                        {
                            // do another (clean) preparation phase
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the same value this activity puts into its play
                            // intents and compares in its receiver and service checks.
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    // do a preparation phase
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the goto-track item reflects the service's
                // playlist.
                supportInvalidateOptionsMenu();

                // if we're paused on the current track, update the status indicator
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.State.Paused)
                {
                    // ensure we're playing the same audio source
                    AudioItem currentItem = playlist.getCurrentItem();
                    // Stops the blinking only when the service's current item is the shown one, so
                    // a pause on some other source keeps the time blinking.
                    if (currentItem != null)
                    {
                        if (currentItem.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlinking();
                        }
                    }
                }
            }
            else
            {
                // check if the service has the Podcast12978 playlist and if the current
                // activity is allowed to update it's UI
                Playlist serviceList = audioService.getPlaylist();
                // Without a playlist of its own, the screen adopts the service's list only when it
                // uses player type 2 and its recorded activity class name or activity name matches
                // this class. It then shows that list's current track.
                if (serviceList != null && serviceList.size() > 0 &&
                        audioService.getPlayerType() == 2)
                {
                    // Runtime class name, compared exactly with activityClassName or searched for
                    // activityName.
                    String name = Podcast12978_Episode.this.getClass().getName();
                    if (name.equals(serviceList.activityClassName) ||
                            name.contains(serviceList.activityName))
                    {
                        // assign our playlist
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clearing both fields makes every later check treat the service as unbound until onStart
        // binds again.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    // audio cache service connection
    private AudioCacheService audioCacheService;
    /**
     * Connection for the cache service, which holds download status and saved positions per URI.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // cacheBound is set even when the reference is null; each use below checks
            // audioCacheService itself.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null)
            {
                // Selects the shared audio cache file and preloads this podcast's archive. The
                // cache receiver refreshes the menu when a LOADED broadcast names either file.
                audioCacheService.select("audio_cache.dat");
                audioCacheService.preload("Podcast12978_cache.dat");

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Status and saved progress could not be shown while the cache was
                        // unbound, so they are filled in here for the shown item.
                        updateStatusFor(audioItem.uri);

                        // If the audio service already plays this index of the same list,
                        // updateSeekBar shows its live position, and the saved progress is skipped
                        // so it does not overwrite that.
                        boolean restored = false;
                        if (audioService != null)
                        {
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex)
                            {
                                restored = true;
                            }
                        }
                        if (!restored)
                        {
                            // restore progress
                            restoreProgress(audioItem.uri);
                        }
                    }

                    // Download, cancel and delete visibility depends on cache status, which is
                    // known only from this point.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // blinking controller, toggles the current time text
    private BlinkController blinkController = new BlinkController(
            new Runnable()
            {
                // BlinkController runs this to toggle the current-time text. statusVisible starts
                // false, so the first run hides the text, the second shows it, and so on.
                @Override
                public final void run()
                {
                    // Does nothing until showCurrentTime has looked the view up.
                    if (timeCurrentText != null)
                    {
                        timeCurrentText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                        statusVisible = !statusVisible;
                    }
                }
            }
    );

    // runnable to update seekbar
    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service once a second while playing. The bar moves only when the service is on
        // this track of the same list, and the runnable re-posts itself only while playing, so a
        // pause or stop ends the loop.
        @Override
        public final void run()
        {
            if (seekBar != null && audioService != null)
            {
                // Neither playing nor paused (such as stopped or preparing) leaves the bar
                // untouched and posts nothing more.
                boolean enabled = audioService.isPlaying() || audioService.isPaused();
                if (enabled)
                {
                    boolean currentTrack = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                    {
                        currentTrack = (audioService.currentTrackIndex == trackIndex);
                    }
                    if (currentTrack)
                    {
                        int pos = audioService.getCurrentPosition();
                        // A zero or negative position shows as 0:00; for example 65000 sets
                        // progress 65000 and the text from FormatUtils.formatTime(65000).
                        if (pos > 0)
                        {
                            seekBar.setProgress(pos);
                            showCurrentTime(FormatUtils.formatTime(pos));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        // Posted on the bar, so the callback runs on the UI thread one second
                        // later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wires the controls, finds parentClassIndex and picks the track from saved state or the
     * launching intent. No service is bound yet, so any loadTrack here shows the episode's own
     * data, and syncPlaybackState returns early.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the toolbar title
        setToolbarTitle(R.string.Podcast12978_activity_title);

        // inflate the audio controls
        ViewStub stub = findViewById(R.id.music_controls);
        // Replaces the music_controls stub with the episode_controls layout. If inflation yields
        // no view, the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated view keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            // A null result leaves the later control lookups null, and every use checks them.
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // PLAY button
        if (playButton == null)
        {
            // The field may already be set if updatePlayPauseButtons ran first, so it is looked up
            // only when still null.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            // Long-pressing the play, pause or buttons view opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // PAUSE button
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        // buttons view
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // determine the index of the parent class in the activity class arrays
        if (parentClassIndex == -1)
        {
            // Searches the visible activity list first and then the hidden list. parentClassIndex
            // is reset per array, so it ends as the position in the first array that contains this
            // class, or -1. For example, with a first array of {"Home", "Podcast12978"} it becomes
            // 1 and the hidden array is never read.
            int[] parentArrays = new int[] {
                    R.array.activity_000_classes,
                    R.array.hidden_activity_classes
            };
            String activityClass = "com.mivorio.dev476632.app478969.Podcast12978";

            for (int i = 0; i < parentArrays.length; i++)
            {
                // Reads each array from resources on every pass; the loop stops early once a match
                // is found.
                String[] classNames = getResources().getStringArray(parentArrays[i]);

                parentClassIndex = -1;
                String packageLevel = getPackageName() + ".";
                int cnt = classNames.length;

                for (int j = 0; j < cnt; j++)
                {
                    // Entries are stored without the package prefix, so "Podcast12978" matches
                    // only when the package name is com.mivorio.dev476632.app478969.
                    String currentClass = packageLevel +
                            classNames[j];
                    if (activityClass.equals(currentClass))
                    {
                        parentClassIndex = j;
                        break;
                    }
                }

                // Stops at the first array that matched so a later array cannot overwrite the
                // index.
                if (parentClassIndex != -1)
                    break;
            }
        }

        // restore track index if available
        if (savedInstanceState != null)
        {
            // restore track index
            trackIndex = savedInstanceState.getInt("Track");

            // load current track if the saved track is available
            if (playlist != null && trackIndex != -1)
            {
                // Needs a playlist, so on a fresh instance onStart, which reads the same
                // trackIndex, does the loading instead.
                loadTrack(trackIndex);
            }
        }

        // no track restored yet, load it from the calling intent
        if (playlist != null && trackIndex == -1)
        {
            // get started from extras of calling intent
            Intent intent = getIntent();
            // Reads TRACK_INDEX into a local that shadows the field. loadTrack sets the field only
            // if the fetched playlist has an item at that index.
            if (intent != null)
            {
                // grab extras
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Fetched from Podcast12978_PlaylistManager, replacing whatever list the field
                // held.
                playlist = Podcast12978_PlaylistManager.getPlaylist();

                loadTrack(trackIndex);
            }
        }

        // start loading the Ad's
        AdLoader.loadAd(this,
                findViewById(R.id.contentAdLayout));

        // Volume Control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyThemeColor derive the tint from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    /**
     * Brings the screen in line with current state on every start: reload the track, reread the
     * playback mode, bind both services and register the receivers that onStop removed.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // load Podcast12978 playlist if it's empty
        if (playlist == null)
        {
            // Kept across stops, so only the first start or one with no list fetches from the
            // manager.
            playlist = Podcast12978_PlaylistManager.getPlaylist();
        }

        // update UI
        if (playlist != null)
        {
            // A known trackIndex, either kept in the field or restored in onCreate, wins over the
            // intent extra.
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                // get started from extras of calling intent
                Intent intent = getIntent();
                if (intent != null)
                {
                    // grab extras
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    // An extra of -1 means none was supplied, so the screen stays without a track
                    // until one arrives.
                    if (trackIndex != -1)
                    {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Reread here so a change made on the preferences screen applies on return.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // setup services
        if (!serviceBound && !serviceBindRequested)
        {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind twice.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app478969.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app478969.extra.PLAYER_TYPE",
                    2);
            // The audio service is only bound here, not started; BIND_AUTO_CREATE creates it if
            // needed. startAudioService starts it when playback begins.
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested)
        {
            // The cache service is started and then bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT marks the service as important to this client.
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app478969.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            // When already bound, only the cache selection and the podcast preload are repeated.
            if (audioCacheService != null)
            {
                // select music category
                audioCacheService.select("audio_cache.dat");

                // preload archive for Podcast12978
                audioCacheService.preload("Podcast12978_cache.dat");
            }
        }

        // register Receivers
        if (audioServiceReceiver == null)
        {
            // Listens for state, now-playing text, position, track and error broadcasts from the
            // audio service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478969.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app478969.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app478969.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app478969.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app478969.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // A null field marks an unregistered receiver; onStop unregisters and nulls each one,
            // so a start registers at most one instance of each.
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for download progress, completion, cancel and error broadcasts.
        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478969.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app478969.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app478969.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app478969.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        // Listens for cache broadcasts, covering load, download progress, completion, deletion,
        // cancel, error and status changes.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478969.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app478969.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Podcast12978_Episode.AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
                        filter);
            }
        }

        // Refreshes the bar now in case the audio connection is already up; otherwise
        // onServiceConnected does it.
        updateSeekBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Only the track index is saved. The playlist comes back from Podcast12978_PlaylistManager in
     * onStart or from the service connection.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // save current track
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // new intent
    @Override
    public void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls, such as the one in onStart, see the new extras.
        if (intent != null)
        {
            setIntent(intent);

            // grab extras
            Playlist newPlaylist = Podcast12978_PlaylistManager.getPlaylist();
            // A null list from the manager keeps the current one instead of clearing the screen.
            if (newPlaylist != null)
            {
                this.playlist = newPlaylist;
            }
            // An extra of -1 means no track was given, so the current episode stays on screen.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            // setup the player
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    /**
     * A background of -1 means no swatch colour, so the layouts keep their own. The foreground
     * goes to applyThemeColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = findViewById(R.id.episode_header);
            if (header != null)
            {
                header.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(foregroundColor);
    }

    /**
     * Retries the ad load that onCreate started, into the same content ad layout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases everything onStart set up. The cache save request comes first because
     * audioCacheService is nulled a few lines later.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // request to save the cache file
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // unbind from service
        if (serviceBindRequested)
        {
            // Flags are cleared together so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // unbind from service
        if (cacheBindRequested)
        {
            // Unbinding does not stop the cache service because onStart also started it.
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // unregister receiver
        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered and nulled, which is what lets onStart register a
            // fresh one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so showStatus and getSeekBar look the views up again after the next start.
        statusText = null;
        seekBar = null;
    }

    // activity is being destroyed
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    // creates the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Visibility of the four kept items is decided later in onPrepareOptionsMenu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // findItem returns null when the menu resource lacks an id; each later use checks for
        // that.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Shown as an action with the share icon when enabled, otherwise removed.
        if (shareVisible)
        {
            // activate item
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            // remove item
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater,
                menu,
                true);
    }

    // update options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Recomputes visibility every time the menu is prepared; updateMenuItems and
        // updateGotoMenuItem apply the same rules between preparations.
        if (gotoTrackItem != null)
        {

            if (playlist != null && audioService != null)
            {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                // Visible only when the service holds this playlist, it has a current track, and
                // that track is not the one shown. For example, showing track 2 while the service
                // is on track 5 shows the item; at track 2 it is hidden.
                gotoTrackItem.setVisible(
                        playlistActive && currentTrack != -1 && currentTrack != trackIndex);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }
        // Without the cache service or a playlist, the cache status is unknown, so all three
        // download items are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            // Download and cancel apply only to a remote item the cache does not hold. Download
            // also needs canDownload to pass, and cancel needs a queued or running download.
            // Delete depends only on a cached copy existing.
            boolean remoteNotCached = false;
            String from = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(from))
            {
                remoteNotCached = true;
            }
            if (downloadItem != null)
            {
                downloadItem.setVisible(remoteNotCached && canDownload(from));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(from));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(audioCacheService.hasCachedFile(
                        getCurrentFileUrl()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        // Handle item selection
        switch (item.getItemId())
        {
            // Jumps to the playlist's current index. A toast says why nothing happens when the
            // list has no current track or there is no list.
            case R.id.goto_current_track:
                int currentIndex = -1;
                int toastMessage = 0;
                if (playlist != null)
                {
                    currentIndex = playlist.getCurrentIndex();
                    // -1 from getCurrentIndex means no track is current in the list.
                    if (currentIndex != -1)
                    {
                        loadTrack(currentIndex);
                    }
                    else
                    {
                        toastMessage = R.string.no_current_track;
                    }
                }
                else
                {
                    toastMessage = R.string.error_no_playlist;
                }
                if (toastMessage != 0)
                {
                    Toast.makeText(this, toastMessage,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            // The STOP intent is sent only when the service holds this playlist, so playback of
            // another list is left alone.
            case R.id.stop:
                if (isPlaylistActive())
                {
                    startService(new Intent("com.mivorio.dev476632.app478969.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;
            // Seeks the service to 0 and clears the saved progress of the playlist's current item.
            // The bar is reset only when the service is on the shown track.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            // Uses the bound cache service directly, or else starts it with a DOWNLOAD intent
            // carrying the URI and AUTOPLAY false. The intent route works before binding
            // completes.
            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUrl(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev476632.app478969.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancelling needs the bound service; without it the item does nothing.
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            // Same direct-or-intent choice as download, using the DELETE action.
            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev476632.app478969.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            // Opens the preferences screen, and onStart reads the playback mode again on return.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Builds "title (season, number, date) uri" from the item, leaving out missing parts,
            // and places it into the listening_to string. For example, season "S2", number "5" and
            // a parsable date give "Title (S2, 5, short date) uri"; only a number gives "Title (5)
            // uri". With no playlist the activity title is shared instead.
            case R.id.share:
                String text = "";
                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String episodeTitle = audioItem.title;
                        String episodeSeason = audioItem.season;
                        String episodeNumber = audioItem.episode;
                        String episodeDate = audioItem.pubDate;

                        // Null or empty fields count as absent.
                        boolean hasSeason = episodeSeason != null && episodeSeason.length() > 0;
                        boolean hasNumber = episodeNumber != null && episodeNumber.length() > 0;
                        boolean hasDate = episodeDate != null && episodeDate.length() > 0;

                        // The bracket is added only if at least one of season, number or date is
                        // present.
                        if (hasSeason || hasNumber || hasDate)
                        {
                            episodeTitle = episodeTitle + " (";
                            Date date;
                            if (hasSeason)
                            {
                                episodeTitle += episodeSeason;
                                if (hasNumber)
                                {
                                    episodeTitle += ", " + episodeNumber;
                                }
                                if (hasDate)
                                {
                                    // Formatted as an abbreviated date without time; a date
                                    // DateParser cannot parse adds nothing.
                                    date = DateParser.parse(episodeDate);
                                    if (date != null)
                                    {
                                        episodeTitle = episodeTitle + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else
                                if (hasNumber)
                                {
                                    episodeTitle += episodeNumber;
                                    if (hasDate)
                                    {
                                        date = DateParser.parse(episodeDate);
                                        if (date != null)
                                        {
                                            episodeTitle = episodeTitle + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else
                                    if (hasDate)
                                    {
                                        // With only a date, it follows the bracket directly,
                                        // without a comma.
                                        date = DateParser.parse(episodeDate);
                                        if (date != null)
                                        {
                                            episodeTitle = episodeTitle + DateUtils.formatDateTime(this, date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }

                            episodeTitle = episodeTitle + ")";
                        }

                        // The URI goes after the bracketed details, separated by a space.
                        text = episodeTitle + " " + audioItem.uri;
                    }
                    title = text;
                }

                // ACTION_SEND with text/plain lets any app that takes shared text receive it.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // creates the context menu
    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo)
    {
        // Builds the menu from scratch each time it opens, using ids 11 to 19 that
        // onContextItemSelected maps back to actions. Without both a bound cache service and a
        // playlist, only the header title is set.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
        {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // A remote episode that is not cached gets download, cancel and stream entries, plus pause
        // and stop when the service is on it. Any other episode gets play, pause and stop.
        if (audioCacheService != null && playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(getCurrentFileUrl()))
            {
                // Item 11 is download and play and item 12 is download only; both need downloads
                // enabled and canDownload to pass.
                if (downloadEnabled && canDownload(getCurrentFileUrl()))
                {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                // Item 13 is cancel, offered while the file is queued or downloading.
                if (isQueuedOrDownloading(getCurrentFileUrl()))
                {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // check if streaming audio file
                boolean streamEnabled = false;
                String file = getCurrentFileUrl();
                if (audioCacheService != null)
                {
                    CacheItem.Status status = audioCacheService.getStatus(file);
                    // Item 14 is stream, offered only when the status is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
                    streamEnabled = status != CacheItem.Status.STREAMING &&
                            status != CacheItem.Status.DOWNLOADING &&
                            status != CacheItem.Status.DOWNLOADED &&
                            status != CacheItem.Status.PLAYING &&
                            status != CacheItem.Status.PAUSED;
                }
                if (streamEnabled)
                {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                // Item 16 is pause, offered while the service plays this track; item 17 is stop,
                // offered while it plays or is paused on it.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                if (audioService == null)
                {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    // Item 15 is play, offered unless the service is already playing this track.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                    {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() &&
                            (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Item 18 is rewind, offered once the bar has moved past 0.
            if (seekBar != null)
            {
                if (seekBar.getProgress() > 0)
                {
                    addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            // Item 19 is delete, offered whenever a cached copy exists; audioCacheService is
            // non-null here because of the check above.
            if (audioCacheService.hasCachedFile(getCurrentFileUrl()))
            {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    // handles context menu item clicks
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Ids match those added in onCreateContextMenu; any other id goes to the superclass.
        switch (item.getItemId())
        {
            // Download and play: a play PendingIntent for this track is built with a fresh request
            // code, so separate requests get separate pending intents. It is handed to the cache
            // with the autoplay flag.
            case 11:
                if (playlist != null)
                {
                    // play and download
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pi = Podcast12978.
                                getPlayPendingIntent(this,
                                        playlist,
                                        trackIndex,
                                        audioItem.title,
                                        requestCode);
                        if (audioCacheService != null)
                        {
                            // tell service to download file
                            audioCacheService.download(getCurrentFileUrl(),
                                    false, true, pi);
                        }
                        else
                        {
                            // Unbound fallback: the same request goes as a DOWNLOAD intent with
                            // AUTOPLAY true and the pending intent as an extra.
                            Intent intent = new Intent("com.mivorio.dev476632.app478969.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Download only: same as the options download item.
            case 12:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUrl(), false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev476632.app478969.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            // Always streams, whatever the preferred playback mode.
            case 14:
                playEpisode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            // Plays in the preferred mode, like the play button.
            case 15:
                playEpisode(playbackMode);
                getActivityTitleForAnalytics();
                return true;
            // Pauses only when the service is on this track.
            case 16:
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;
            // Stops only when the service holds this playlist.
            case 17:
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.mivorio.dev476632.app478969.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Same rewind steps as the options item.
            case 18:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            // Delete: same direct-or-intent choice as the options delete item.
            case 19:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev476632.app478969.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        // finish Activity
        finish();

        super.onBackPressed();
    }

    /**
     * Fixed answers to MivorioActivity: no custom window colour handling, a detail screen, and the
     * toolbar enabled.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Passes the "material" key to ParentChecker along with this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * The same first array that onCreate searches for parentClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Analytics labels: a fixed type and the activity title from resources.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast12978_activity_title);
    }

    /**
     * Keeps the buttons, seek bar and status text in step with the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app478969.broadcast.STATE_CHANGED".equals(action))
            {
                // update play/pause button and seek bar
                final String state = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.STATE");
                // Defaults to 0 when absent, which never passes the type 2 check.
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app478969.extra.PLAYER_TYPE", 0);
                // The item the service is working on, compared below with the item at the
                // playlist's current index.
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app478969.extra.CURRENT_ITEM");
                // only update UI if we're dealing with a multiplayer and the same item as we have
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // update the play && pause buttons
                    updatePlayPauseButtons(AudioService.State.valueOf(state) == AudioService.State.Playing);

                    // update text status
                    AudioService.State currentState = AudioService.State.valueOf(state);
                    // Playing refreshes the bar, which restarts the one-second updater, blinks the
                    // time and shows the cache status, or PLAYING when the cache reports NONE.
                    // Paused steadies the time. Stopped resets the bar and shows the cache status
                    // or STOPPED, which appears as empty text. Preparing shows buffering for a
                    // remote item that is not cached.
                    if (currentState == AudioService.State.Playing)
                    {
                        // update the seek bar
                        updateSeekBar();

                        startBlinking();

                        // restore status indicator
                        CacheItem.Status mediaState = resolveCacheState(getCurrentFileUrl(),
                                CacheItem.Status.PLAYING);
                        showCacheStatus(mediaState);
                    }
                    else
                        if (currentState == AudioService.State.Paused)
                        {
                            stopBlinking();
                            showCacheStatus(CacheItem.Status.PAUSED);
                        }
                        else
                            if (currentState == AudioService.State.Stopped)
                            {
                                // reset progressbar
                                resetSeekBar();

                                startBlinking();
                                CacheItem.Status mediaState = resolveCacheState(getCurrentFileUrl(),
                                        CacheItem.Status.STOPPED);
                                showCacheStatus(mediaState);
                            }
                            else
                                if (currentState == AudioService.State.Preparing)
                                {
                                    startBlinking();

                                    // indicate buffering if the file is remote and not cached
                                    AudioItem itm = null;
                                    if (playlist != null)
                                    {
                                        itm = playlist.getItem(trackIndex);
                                    }
                                    if (itm != null)
                                    {
                                        if (itm.isRemote() &&
                                                !(audioCacheService != null &&
                                                        audioCacheService.hasCachedFile(itm.uri)))
                                        {
                                            showStatus(getString(R.string.buffering));
                                        }
                                    }
                                }

                    // A playing state may make the goto-track item relevant, so its visibility is
                    // rechecked.
                    if (AudioService.State.valueOf(state) == AudioService.State.Playing)
                    {
                        updateGotoMenuItem();
                    }
                }
                else
                {
                    // update current status
                    resetSeekBar();

                    // update the play & pause button as a default
                    updatePlayPauseButtons(false);

                    // Any state change the check above rejects resets the bar, shows the play
                    // button and blinks the time, since that playback does not concern this
                    // episode.
                    startBlinking();
                }
            }
            else
                if ("com.mivorio.dev476632.app478969.broadcast.POSITION_CHANGED".equals(action))
                {
                    String file = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILE");
                    // Only positions for the shown file move the bar; isCurrentFile rejects null
                    // or empty names.
                    if (isCurrentFile(file))
                    {
                        int seekPos = intent.getIntExtra("com.mivorio.dev476632.app478969.extra.SEEK_POSITION", 0);
                        if (getSeekBar() != null)
                        {
                            seekBar.setProgress(seekPos);
                            showCurrentTime(FormatUtils.formatTime(seekPos));
                        }
                        // The position is also stored in the cache so it survives leaving the
                        // screen.
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(file, seekPos);
                        }
                    }
                }
                else
                    if ("com.mivorio.dev476632.app478969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        // nothing to update
                    }
                    else
                        if ("com.mivorio.dev476632.app478969.broadcast.TRACK_CHANGED".equals(action))
                        {
                            // The service moved to another index of the list; the screen follows
                            // unless that index is already shown.
                            int newTrackIndex = intent.getIntExtra("com.mivorio.dev476632.app478969.extra.TRACK_INDEX", -1);
                            if (newTrackIndex != trackIndex)
                            {
                                loadTrack(newTrackIndex);
                            }
                        }
                        else
                            if ("com.mivorio.dev476632.app478969.broadcast.ERROR".equals(action))
                            {
                                // Shown only while bound; the error is not matched against the
                                // shown file.
                                if (audioService != null)
                                {
                                    showCacheStatus(CacheItem.Status.ERROR);
                                }
                            }
        }
    }

    /**
     * With -1, it takes a contrast colour for the toolbar theme's primary colour, and if the theme
     * has no such attribute the previous themeColor stays. Any other value is used as given. Views
     * are looked up on each call, so it works whether or not the controls are inflated yet.
     */
    private void applyThemeColor(int foregroundColor)
    {
        if (foregroundColor == -1)
        {
            // determine theme color
            int colorAttr = DeviceUtils.getThemeResourceId(this,
                    R.attr.toolbar_theme);
            if (colorAttr != 0)
            {
                foregroundColor = DeviceUtils.getContrastColor(
                        DeviceUtils.getPrimaryColor(this, colorAttr));
                themeColor = foregroundColor;
            }
        }
        else
        {
            themeColor = foregroundColor;
        }

        // SRC_IN replaces the icon's colours with themeColor while keeping its shape.
        ImageView image = findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index, not the service's currentTrackIndex.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Lazy lookup, needed because onStop nulls the field.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * URI of the shown item, or an empty string when there is no playlist or item. isCurrentFile
     * and the receivers reject empty URIs, so nothing matches in that case.
     */
    private String getCurrentFileUrl()
    {
        String fileUrl = "";
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                fileUrl = audioItem.uri;
            }
        }
        return fileUrl;
    }

    /**
     * NONE stands in for every file while the cache service is unbound.
     */
    private CacheItem.Status getCacheStatus(String file)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(file);
        }
        else
        {
            return CacheItem.Status.NONE;
        }
    }

    /**
     * Bar position that playEpisode sends as SEEK_TO, so playback resumes where the bar shows,
     * including a position restored from the cache; 0 without a bar.
     */
    private int getSeekPosition()
    {
        int position = 0;
        if (getSeekBar() != null)
        {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Does nothing while the cache is unbound; the cache connection calls it again once bound.
     */
    private void updateStatusFor(String file)
    {
        if (audioCacheService != null)
        {
            CacheItem.Status mediaState = audioCacheService.getStatus(file);
            showCacheStatus(mediaState);
        }
    }

    /**
     * Cache status, or defaultState when the cache is unbound or reports NONE. For example, NONE
     * with default PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED.
     */
    private CacheItem.Status resolveCacheState(String file,
            CacheItem.Status defaultState)
    {
        CacheItem.Status mediaState = CacheItem.Status.NONE;
        if (audioCacheService != null)
        {
            mediaState = audioCacheService.getStatus(file);
        }
        if (mediaState == CacheItem.Status.NONE)
        {
            mediaState = defaultState;
        }
        return mediaState;
    }

    /**
     * Same state handling as the STATE_CHANGED broadcast, but read from the bound service.
     * loadTrack calls it so a newly shown episode starts with matching buttons and status.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
        {
            return;
        }
        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
        AudioService.State audioStatusMode = audioService.getState();
        // State names match those in AudioServiceReceiver; any other state changes only the
        // buttons.
        if (audioStatusMode == AudioService.State.Playing)
        {
            // update the seek bar
            updateSeekBar();

            startBlinking();

            // restore status indicator
            CacheItem.Status mediaState = resolveCacheState(getCurrentFileUrl(),
                    CacheItem.Status.PLAYING);
            showCacheStatus(mediaState);
        }
        else
            if (audioStatusMode == AudioService.State.Paused)
            {
                stopBlinking();
                showCacheStatus(CacheItem.Status.PAUSED);
            }
            else
                if (audioStatusMode == AudioService.State.Stopped)
                {
                    // reset progressbar
                    resetSeekBar();

                    startBlinking();
                    CacheItem.Status mediaState = resolveCacheState(getCurrentFileUrl(),
                            CacheItem.Status.STOPPED);
                    showCacheStatus(mediaState);
                }
                else
                    if (audioStatusMode == AudioService.State.Preparing)
                    {
                        startBlinking();

                        // indicate buffering if the file is remote and not cached
                        AudioItem itm = null;
                        if (playlist != null)
                        {
                            itm = playlist.getItem(trackIndex);
                        }
                        if (itm != null)
                        {
                            if (itm.isRemote() &&
                                    !(audioCacheService != null &&
                                            audioCacheService.hasCachedFile(itm.uri)))
                            {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
    }

    /**
     * Looks the bar up on every call. When the service is prepared on this track of the same list,
     * max, position and total come from the service and the updater starts if playing; otherwise
     * the bar shows the progress the cache saved for the item, or 0. It also installs the drag
     * listener and sets the buttons.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null)
            {
                boolean currentTrack = false;
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                {
                    currentTrack = (audioService.currentTrackIndex == trackIndex);
                }
                if (audioService.isPrepared() && currentTrack)
                {
                    // update seek bar
                    seekBar.setMax(audioService.getDuration());
                    // Example: a position of 0 shows 0:00 and progress 0, while 42000 shows
                    // FormatUtils.formatTime(42000).
                    int pos = audioService.getCurrentPosition();
                    if (pos > 0)
                    {
                        seekBar.setProgress(pos);
                        showCurrentTime(FormatUtils.formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                    // A duration of 0 or less shows 0:00 as the total.
                    int total = audioService.getDuration();
                    showTotalTime(total > 0 ? FormatUtils.formatTime(total) : "0:00");

                    // register runnable
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second polling loop in progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    AudioItem itm = null;
                    if (playlist != null)
                    {
                        itm = playlist.getItem(trackIndex);
                    }
                    // Saved progress is per URI, so another episode's position cannot leak into
                    // this one.
                    if (audioCacheService != null && itm != null)
                    {
                        int seekPos = audioCacheService.getProgress(itm.uri);
                        if (seekPos > 0)
                        {
                            seekBar.setProgress(seekPos);
                            showCurrentTime(FormatUtils.formatTime(seekPos));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                }
                // A user drag always updates the time text and the saved progress, but seeks the
                // service only when it is on this track. On another episode the drag just sets
                // where playback will start.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                    int progress,
                                    boolean fromUser)
                            {
                                // only react to changes made by the user
                                if (fromUser && audioService != null)
                                {
                                    boolean currentTrack = false;
                                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                                    {
                                        currentTrack = (audioService.currentTrackIndex == trackIndex);
                                    }
                                    if (currentTrack)
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    showCurrentTime(FormatUtils.formatTime(progress));
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.setProgress(getCurrentFileUrl(), progress);
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {}

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {}
                        }
                );

                // update buttons now
                boolean playing = audioService.isPlaying();
                // Shows play, not pause, when the service is playing some other track or list.
                if (playing && !currentTrack)
                {
                    playing = false;
                }
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Resets the bar to 0 and the time to 0:00, finding the bar first if the field is null.
     */
    private void resetSeekBar()
    {
        if (seekBar != null)
        {
            // reset progressbar
            seekBar.setProgress(0);
            showCurrentTime("0:00");
        }
        else
        {
            // try to fetch the seekbar
            seekBar = findViewById(R.id.seekbar);
            if (seekBar != null)
            {
                // reset progressbar
                seekBar.setProgress(0);
                showCurrentTime("0:00");
            }
            else
            {
                showCurrentTime("0:00");
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the surrounding buttons view does
     * what the visible button does. For example, true hides play, shows pause and routes the
     * buttons view to pauseListener.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops the blink cycle; the text keeps whatever visibility the last run gave it.
     */
    private void stopBlinking()
    {
        if (blinkController != null)
        {
            blinkController.stop();
        }
    }

    /**
     * Does nothing until showCurrentTime has looked up timeCurrentText; the text is also made
     * visible at once.
     */
    private void startBlinking()
    {
        if (blinkController != null && timeCurrentText != null)
        {
            blinkController.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Free text, used for buffering, download progress, errors and deletion.
     */
    private void showStatus(final String text)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its own label.
     */
    private void showCacheStatus(CacheItem.Status status)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if (status == CacheItem.Status.STOPPED ||
                    status == CacheItem.Status.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Lazy lookup, then set the text when the view exists.
     */
    private void showCurrentTime(final String time)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null)
        {
            timeCurrentText.setText(time);
        }
    }

    /**
     * Lazy lookup for the total-time text, as with the current time.
     */
    private void showTotalTime(final String time)
    {
        if (timeTotalText == null)
        {
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null)
        {
            timeTotalText.setText(time);
        }
    }

    /**
     * Shows download progress, cancellation and errors for the shown file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app478969.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                // The broadcast URI must equal the shown file's URI, so downloads of other
                // episodes are ignored.
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl()))
                {
                    long read = intent.getLongExtra("com.mivorio.dev476632.app478969.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev476632.app478969.extra.TOTAL_BYTES", 0);
                    // With a known total it shows "x of y", sizes the progress bar and hides the
                    // bar once read reaches total. For example, 500000 of 1000000 shows it half
                    // full, and 1000000 of 1000000 hides it. A total of 0 means unknown, and only
                    // the bytes read are shown.
                    if (total > 0)
                    {
                        showStatus(FormatUtils.formatProgress(context,
                                read,
                                total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // adjust progress bar if available
                        if (downloadProgress == null)
                        {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            // Both values go through the same FormatUtils.toProgressValue
                            // conversion, so max and progress stay on one scale.
                            downloadProgress.setMax(FormatUtils.toProgressValue(total));
                            downloadProgress.setProgress(FormatUtils.toProgressValue(read));
                            downloadProgress.setVisibility(FormatUtils.toProgressValue(read) < FormatUtils.toProgressValue(total) ?
                                    View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        showStatus(FormatUtils.formatProgress(context,
                                read,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Download progress can change which of download and cancel should be shown.
                    updateMenuItems();
                }
            }
            else
                if ("com.mivorio.dev476632.app478969.FileDownloader.broadcast.CANCELLED".equals(action))
                {
                    String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0
                            && fromUri.equals(getCurrentFileUrl()))
                    {
                        // The bar is hidden and the menu refreshed, so download is offered again
                        // if canDownload allows.
                        showCacheStatus(CacheItem.Status.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
                else
                    if ("com.mivorio.dev476632.app478969.FileDownloader.broadcast.ERROR".equals(action))
                    {
                        String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0
                                && fromUri.equals(getCurrentFileUrl()))
                        {
                            // An error message from the broadcast wins over the generic ERROR
                            // label.
                            String message = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.ERROR_MESSAGE");
                            if (message != null && message.length() > 0)
                            {
                                showStatus(context.getString(R.string.error_message, message));
                            }
                            else
                            {
                                showCacheStatus(CacheItem.Status.ERROR);
                            }
                            hideDownloadProgress();
                            updateMenuItems();
                        }
                    }
        }
    }

    /**
     * Follows cache status for the shown file and refreshes the menu items that depend on it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILENAME");
                if (cacheFileName != null)
                {
                    // Only the two cache files this screen selects and preloads trigger a menu
                    // refresh.
                    if (cacheFileName.equals("audio_cache.dat") ||
                            cacheFileName.equals("Podcast12978_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }
            }
            else
                if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.DOWNLOADING".equals(action))
                {
                    // Downloading switches download to cancel in the menu.
                    String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0)
                    {
                        if (fromUri.equals(getCurrentFileUrl()))
                        {
                            updateMenuItems();
                        }
                    }
                }
                else
                    if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                            "com.mivorio.dev476632.app478969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    {
                        // Download completion and already-in-cache are handled alike: the progress
                        // bar is hidden, the menu refreshed and DOWNLOADED shown.
                        String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 &&
                                fromUri.equals(getCurrentFileUrl()))
                        {
                            hideDownloadProgress();
                            updateMenuItems();
                            showCacheStatus(CacheItem.Status.DOWNLOADED);

                            // save state
                            if (audioCacheService != null && playlist != null)
                            {
                                // -1 marks that the service is not on this track, so only the
                                // status is saved and the stored progress is kept.
                                int seekPos = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
                                // When the service is on this track, its live position is saved
                                // together with the new status.
                                if (seekPos != -1)
                                {
                                    audioCacheService.setProgressAndStatus(fromUri,
                                            seekPos,
                                            CacheItem.Status.DOWNLOADED);
                                }
                                else
                                {
                                    audioCacheService.setStatus(fromUri,
                                            CacheItem.Status.DOWNLOADED);
                                }
                            }
                        }
                    }
                    else
                        if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.DELETED".equals(action))
                        {
                            // Shows a deleted message and a toast, then after 4500 ms restores a
                            // status. A bound service gives PLAYING or PAUSED; otherwise the
                            // cache's status for the shown file is used. The menu is refreshed at
                            // that point too.
                            final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                            if (fromUri != null && fromUri.length() > 0
                                    && fromUri.equals(getCurrentFileUrl()))
                            {
                                showStatus(context.getString(R.string.status_deleted));
                                if (handler != null)
                                {
                                    // Runs on the main thread via the handler, so it may fire
                                    // after onStop; every reference inside is checked for null.
                                    handler.postDelayed(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // restore status indicator
                                                    if (audioService != null)
                                                    {
                                                        if (audioService.isPlaying())
                                                        {
                                                            showCacheStatus(CacheItem.Status.PLAYING);
                                                        }
                                                        else
                                                            if (audioService.isPaused())
                                                            {
                                                                showCacheStatus(CacheItem.Status.PAUSED);
                                                            }
                                                            else
                                                                if (audioCacheService != null)
                                                                {
                                                                    showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                                                }
                                                    }
                                                    else
                                                    {
                                                        if (audioCacheService != null)
                                                        {
                                                            showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                                        }
                                                    }
                                                    updateMenuItems();
                                                }
                                            }, 4500);
                                }
                                Toast.makeText(Podcast12978_Episode.this,
                                        context.getString(R.string.downloaded_file_deleted),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                            if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.CANCELLED".equals(action))
                            {
                                // A cancelled cache download shows CANCELLED and lets the menu
                                // offer download again.
                                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                                if (fromUri != null && fromUri.length() > 0
                                        && fromUri.equals(getCurrentFileUrl()))
                                {
                                    showCacheStatus(CacheItem.Status.CANCELLED);
                                    updateMenuItems();
                                }
                            }
                            else
                                if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.ERROR".equals(action))
                                {
                                    // As in the downloader receiver, a non-empty message wins over
                                    // the ERROR label.
                                    String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FROM_URI");
                                    if (fromUri != null && fromUri.length() > 0
                                            && fromUri.equals(getCurrentFileUrl()))
                                    {
                                        String message = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.ERROR_MESSAGE");
                                        if (message != null && message.length() > 0)
                                        {
                                            showStatus(context.getString(R.string.error_message, message));
                                        }
                                        else
                                        {
                                            showCacheStatus(CacheItem.Status.ERROR);
                                        }
                                        updateMenuItems();
                                    }
                                }
                                else
                                    if ("com.mivorio.dev476632.app478969.AudioCache.broadcast.STATUS_CHANGE".equals(action))
                                    {
                                        // check if our current file has changed
                                        String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.FILE");
                                        // This action names the file in the FILE extra, not
                                        // FROM_URI.
                                        if (fromUri != null && fromUri.length() > 0
                                                && fromUri.equals(getCurrentFileUrl()))
                                        {
                                            // show the new status
                                            String extra = intent.getStringExtra("com.mivorio.dev476632.app478969.extra.STATUS");
                                            if (extra != null)
                                            {
                                                // The extra holds a status constant name, turned
                                                // back into the enum with valueOf.
                                                CacheItem.Status status = CacheItem.Status.valueOf(extra);
                                                showCacheStatus(status);
                                                updateMenuItems();
                                            }
                                        }
                                    }
        }
    }

    /**
     * Lazy lookup, then hide.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Sets trackIndex only when the playlist has an item at index, so an unknown index leaves the
     * screen unchanged. It then fills title, position, date, description, status, saved progress
     * and duration, and finally syncs menus and playback state with the services.
     */
    private void loadTrack(int index)
    {
        // check if the playlist is valid
        if (playlist != null)
        {
            // get the audio item
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                // Set before the rest so every helper below, such as getCurrentFileUrl, works on
                // the new track.
                trackIndex = index;

                // load from playlist
                String name = audioItem.title;
                String description = audioItem.description;

                String episodeDate = audioItem.pubDate;
                // A missing date leaves the date view hidden.
                if (episodeDate != null && episodeDate.length() > 0)
                {
                    Date date = DateParser.parse(episodeDate);
                    Date now = new Date();
                    if (date != null)
                    {
                        // Relative to now at minute resolution with abbreviated month and units; a
                        // date that does not parse is shown as the raw string.
                        episodeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                }
                else
                {
                    episodeDate = "";
                }

                TextView textView = findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(name);
                }

                textView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // One-based for display: trackIndex 0 in a list of 12 passes 1 and 12 to
                    // x_of_y.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1,
                            playlist.size());
                    if (textView != null)
                    {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = findViewById(R.id.date_text);
                if (episodeDate != null && episodeDate.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(episodeDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = findViewById(R.id.description_text);
                if (textView != null)
                {
                    // A null description shows the no_description string.
                    textView.setText(description != null ?
                            description :
                            getString(R.string.no_description));
                }

                TextView mainArtistTextCaption = findViewById(R.id.artist_heading);
                View mainArtistTextCaptionLine = findViewById(R.id.artist_line);
                TextView mainArtistText = findViewById(R.id.artist_text);

                String constituentArtistsText = "";

                if (constituentArtistsText != null && constituentArtistsText.length() > 0)
                {
                    if (mainArtistTextCaption != null)
                    {
                        mainArtistTextCaption.setVisibility(View.VISIBLE);
                    }
                    if (mainArtistTextCaptionLine != null)
                    {
                        mainArtistTextCaptionLine.setVisibility(View.VISIBLE);
                    }
                    if (mainArtistText != null)
                    {
                        mainArtistText.setText(constituentArtistsText);
                        mainArtistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (mainArtistTextCaption != null)
                    {
                        mainArtistTextCaption.setVisibility(View.GONE);
                    }
                    if (mainArtistTextCaptionLine != null)
                    {
                        mainArtistTextCaptionLine.setVisibility(View.GONE);
                    }
                    if (mainArtistText != null)
                    {
                        mainArtistText.setVisibility(View.GONE);
                    }
                }

                // update UI
                String file = audioItem.uri;

                // update status text
                updateStatusFor(file);

                // hide download progress
                if (getCacheStatus(file) != CacheItem.Status.DOWNLOADING)
                {
                    // A running download keeps its progress bar; any other status hides it.
                    hideDownloadProgress();
                }

                // restore position and progress bar
                restoreProgress(file);

                // update total time
                int duration = audioItem.duration;
                // The item's duration is scaled by 1000 for the bar, so 90 gives a maximum of
                // 90000. updateSeekBar later sets the service's own duration when the service is
                // prepared on this track.
                if (duration > 0)
                {
                    showTotalTime(FormatUtils.formatDuration(duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(duration * 1000);
                    }
                }

                // update menu items
                updateGotoMenuItem();
                // Menu refresh and syncPlaybackState come last so they see the new trackIndex and
                // file.
                updateMenuItems();
                syncPlaybackState();

                // update analytics
                String title = getActivityTitleForAnalytics();
                String action = "Podcast (" + SettingsHelper.getActivityLabel(this, parentClassIndex) + ")";
            }
        }
    }

    /**
     * Changes the goto item and invalidates the menu only when its visibility actually flips.
     */
    private void updateGotoMenuItem()
    {
        if (gotoTrackItem != null)
        {
            boolean isVisible = gotoTrackItem.isVisible();
            // Shown when the service holds this list and the list's current index differs from the
            // shown track.
            boolean shouldBeVisible = audioService != null &&
                    trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (isVisible != shouldBeVisible)
            {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, applied to the kept items. The menu is
     * invalidated only when some item changes, so repeated progress broadcasts do not rebuild it
     * each time.
     */
    private void updateMenuItems()
    {
        boolean refresh = false;
        if (audioCacheService != null && playlist != null)
        {
            String from = getCurrentFileUrl();
            boolean remoteNotCached = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Remote and not cached is the precondition for both download and cancel.
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(from))
            {
                remoteNotCached = true;
            }
            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = remoteNotCached && canDownload(from);
                if (isVisible != shouldBeVisible)
                {
                    refresh = true;
                    downloadItem.setVisible(shouldBeVisible);
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = remoteNotCached && isQueuedOrDownloading(from);
                if (isVisible != shouldBeVisible)
                {
                    refresh = true;
                    cancelDownloadItem.setVisible(shouldBeVisible);
                }
            }
            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCacheService.hasCachedFile(
                        getCurrentFileUrl());
                if (isVisible != shouldBeVisible)
                {
                    refresh = true;
                    deleteItem.setVisible(shouldBeVisible);
                }
            }
        }
        else
        {
            // Without the cache service or a playlist, every visible download item is hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                refresh = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                refresh = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                refresh = true;
                deleteItem.setVisible(false);
            }
        }

        // refresh options menu if required
        if (refresh)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Starting before binding keeps playback running after onStop unbinds. An already bound
     * service only needs the bar refreshed.
     */
    private void startAudioService(Intent intent)
    {
        // start service
        startService(intent);

        // bind to service
        if (!serviceBound)
        {
            // Marks the bind as requested so onStop unbinds it.
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Adds an id only once, even if the superclass or an earlier branch already added it.
     */
    private static void addMenuItemIfAbsent(android.view.ContextMenu menu, int id, int title)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, title);
        }
    }

    /**
     * Only a positive saved position moves the bar; with 0 or no cache the bar is left as it is.
     */
    private void restoreProgress(final String file)
    {
        if (audioCacheService != null)
        {
            int seekPos = audioCacheService.getProgress(file);
            if (seekPos > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(seekPos);
                showCurrentTime(FormatUtils.formatTime(seekPos));
            }
        }
    }

    /**
     * True only for a non-empty name equal to the shown file's URI.
     */
    private boolean isCurrentFile(final String file)
    {
        return file != null && file.length() > 0 &&
                file.equals(getCurrentFileUrl());
    }

    /**
     * Makes this playlist the service's active one, then picks a route. Local files and assets
     * play directly. For a remote item that is not live, a cached copy plays, STREAM mode streams,
     * and otherwise the file is downloaded with a play PendingIntent when storage is writable.
     * Every play intent carries the track, player type 2 and the bar position as SEEK_TO, which is
     * also saved to the cache.
     */
    private void playEpisode(PlaybackMode mode)
    {
        // isValidIndex guards against trackIndex being -1 or beyond the list.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // make our playlist the active one
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                if (!audioItem.isLocalFile() && !audioItem.isAsset())
                {
                    if (!audioItem.isLiveStream() && audioItem.isRemote())
                    {
                        if (audioCacheService != null)
                        {
                            // A cached copy plays in either mode, so a download is not repeated.
                            if (audioCacheService.hasCachedFile(audioItem.uri))
                            {
                                // play the cached file
                                Intent intent = new Intent("com.mivorio.dev476632.app478969.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev476632.app478969.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev476632.app478969.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev476632.app478969.extra.SEEK_TO", seekPos);
                                audioCacheService.setProgress(audioItem.uri, seekPos);
                                // Shows STREAMING if the service is already streaming this same
                                // file, otherwise PLAYING.
                                showCacheStatus(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming() ?
                                        CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                startAudioService(intent);
                                return;
                            }
                            if (mode == PlaybackMode.STREAM)
                            {
                                // stream the remote file
                                Intent intent = new Intent("com.mivorio.dev476632.app478969.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev476632.app478969.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev476632.app478969.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev476632.app478969.extra.SEEK_TO", seekPos);
                                audioCacheService.setProgress(audioItem.uri, seekPos);
                                // Shows PLAYING if the service is already playing this file from a
                                // local copy, otherwise STREAMING.
                                showCacheStatus(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile() ?
                                        CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                                startAudioService(intent);
                                return;
                            }
                            // Download-first applies when STREAM is not the mode and the status
                            // allows a new download; otherwise nothing is started.
                            if (canDownload(audioItem.uri))
                            {
                                // download the file and play it when done
                                String url = audioItem.uri;
                                if (url != null && url.length() > 0)
                                {
                                    // Downloads need writable external storage, and without it a
                                    // toast explains and nothing starts.
                                    if (StorageUtils.isExternalStorageWritable())
                                    {
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        // As the menu's "Download and play": the cache sends this
                                        // play intent once the file is stored.
                                        PendingIntent pi = Podcast12978.getPlayPendingIntent(this,
                                                playlist, trackIndex, audioItem.title,
                                                RequestCodeGenerator.next());
                                        // A false result from download means it was not started,
                                        // and a toast says so.
                                        if (!audioCacheService.download(url, false, true, pi))
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else
                        {
                            // Remote playback needs the cache service for every route, so an
                            // unbound cache shows an error instead.
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // play the local file
                    Intent intent = new Intent("com.mivorio.dev476632.app478969.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.PLAYER_TYPE", 2);
                    // Saved progress is updated only when the cache is bound, since local playback
                    // does not otherwise need it.
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev476632.app478969.extra.SEEK_TO", seekPos);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(audioItem.uri, seekPos);
                    }
                    showCacheStatus(CacheItem.Status.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this track of the same list. The cache is told PAUSED
     * before the PAUSE intent goes out.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean currentTrack = playlist.isSameAs(audioService.getPlaylist());
            if (currentTrack)
            {
                currentTrack = (audioService.currentTrackIndex == trackIndex);
            }
            if (currentTrack)
            {
                // pause playback
                if (audioCacheService != null)
                {
                    audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.Status.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev476632.app478969.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * False while unbound. Otherwise true unless the file is queued, downloading, already
     * downloaded or playing.
     */
    private boolean canDownload(String path)
    {
        if (audioCacheService != null)
        {
            // check if already downloaded
            CacheItem.Status status = audioCacheService.getStatus(path);
            if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING &&
                    status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True whenever the service holds this playlist at the shown index, whether it is playing,
     * paused or stopped. Callers add isPlaying or isPaused checks where they need them.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True only for QUEUED or DOWNLOADING, and false while the cache is unbound.
     */
    private boolean isQueuedOrDownloading(String path)
    {
        if (audioCacheService != null)
        {
            // check if already downloaded
            CacheItem.Status status = audioCacheService.getStatus(path);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                return true;
            }
        }
        return false;
    }
}
