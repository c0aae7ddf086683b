/*
 * Robolectric tests of playback through AudioService, driven by clicks on the list and episode
 * screens, row context menus, options menu items and a play PendingIntent. Each test starts
 * FeedServer on the stub feed folder and gets the service through Host. Every ShadowMediaPlayer
 * created is recorded, so a test can read the last one's data source. Time passes only on the main
 * looper's virtual clock: idle advances it, while host.await and host.settle wait until the
 * screens and the service reach the checked state. Helpers at the end open screens, pick menu
 * entries, fake seek bar drags, seed the audio cache and collect error broadcasts.
 */
package com.mivorio.dev476632.app478969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through AudioService from the list and episode screens, on the playlist expanded from
 * the stub feed (newest first: rows 0-2 are episodes 3, 2, 1).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The episode 2 uri: the key under which cache() records a downloaded file, and the uri the
     * pending-intent test expects to play.
     */
    private static final String EPISODE2 = "http://feeds.podcast.example/media/episode2.mp3";

    /**
     * Serves the stub folder as is; these tests never edit the feed, so no temporary copy is
     * needed.
     */
    private final FeedServer server = new FeedServer(new File("stubs/feed"));
    /**
     * Filled by the create listener in creation order, so the last entry is the most recent
     * player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Host host;
    private AudioService audio;

    @Before
    public void setUp() throws IOException {
        server.start();
        server.useAsProxy();
        host = Host.forApp(RuntimeEnvironment.getApplication());
        audio = host.service(AudioService.class);
        // Installed before any screen opens, so no player created during a test is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    @Test
    public void episodePlayStreamsPauseButtonPausesAndMenuStops() {
        Podcast12978_Episode episode = openEpisode(host.openList(3), 0);
        click(episode, R.id.play);
        host.await(() -> audio.isPlaying());
        // Row 0 is the newest episode and becomes track 0; with nothing cached it plays as a
        // stream.
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(audio.isStreaming());
        assertTrue(shows(episode, R.id.pause));
        assertFalse(shows(episode, R.id.play));
        // The time blinks while playing, and holds still while paused.
        View time = episode.findViewById(R.id.time_current);
        // Half a second of virtual time must change the time view's visibility while playing, and
        // 1.5 s while paused must leave it unchanged.
        int shown = time.getVisibility();
        idle(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());

        click(episode, R.id.pause);
        host.await(() -> audio.isPaused());
        assertTrue(shows(episode, R.id.play));
        assertEquals("Paused", text(episode, R.id.status_text));
        shown = time.getVisibility();
        idle(Duration.ofMillis(1500));
        assertEquals(shown, time.getVisibility());

        // Stop is reached here through the options menu, not a button.
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.await(() -> audio.isStopped());
    }

    @Test
    public void episodeSeekBarPositionsThePlayer() {
        Podcast12978_Episode episode = openEpisode(host.openList(3), 0);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // Before playing, the bar only chooses where playback starts (SEEK_TO).
        drag(bar, 20000);
        click(episode, R.id.play);
        host.await(() -> audio.isPlaying());
        assertPlayingAt(20000);

        // While playing, a drag moves the player at once, and the current time text follows,
        // showing 0:45 for 45000 ms.
        drag(bar, 45000);
        host.settle();
        assertPlayingAt(45000);
        assertEquals("0:45", text(episode, R.id.time_current));

        // Rewind must return both the player and the bar to 0.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.settle();
        assertPlayingAt(0);
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void listButtonsDriveTheServiceAndTheEpisodeScreenFollows() {
        Podcast12978 list = host.openList(3);
        Podcast12978_Episode episode = openEpisode(list, 0);
        // Track text is 1-based, so track index 0 reads 1 of 3.
        assertEquals("1 of 3", text(episode, R.id.track_text));

        // The list's own buttons drive the service, and the episode screen is checked only to see
        // that it follows.
        click(list, R.id.play);
        host.await(() -> audio.isPlaying() && shows(episode, R.id.pause));
        click(list, R.id.next);
        host.await(() -> audio.isPlaying() && audio.currentTrackIndex == 1);
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Episode 2: Going Further", text(episode, R.id.title_text));

        click(list, R.id.prev);
        host.await(() -> audio.isPlaying() && audio.currentTrackIndex == 0);
        assertEquals("1 of 3", text(episode, R.id.track_text));

        // Five seconds of play give a nonzero position, so the resume check below cannot pass by
        // starting over from 0.
        idle(Duration.ofSeconds(5));
        click(list, R.id.pause);
        host.await(() -> audio.isPaused());
        assertTrue(shows(episode, R.id.play));
        int pausedAt = audio.getCurrentPosition();
        // Play resumes the paused track where it was.
        click(list, R.id.play);
        host.await(() -> audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(audio.getCurrentPosition() >= pausedAt);

        click(list, R.id.stop);
        host.await(() -> audio.isStopped());
        assertTrue(shows(episode, R.id.play));
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheEndOfATrack() {
        Podcast12978 list = host.openList(3);
        // Row 2 is the oldest episode and the last track, so the end of the track is also the end
        // of the playlist.
        Podcast12978_Episode episode = openEpisode(list, 2);
        click(list, R.id.indicator_repeat);
        click(episode, R.id.play);
        host.await(() -> audio.isPlaying());

        // ONE_TRACK (the indicator's first step from OFF): the track starts again.
        idle(Duration.ofSeconds(61));
        assertTrue(audio.isPlaying());
        assertEquals(2, audio.currentTrackIndex);
        assertTrue(audio.getCurrentPosition() < 60000);

        // ALL_TRACKS: the first track follows the last, and the episode screen follows it.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        // From the last track, the next end is expected to wrap to track 0, and the episode screen
        // must switch with it.
        idle(Duration.ofSeconds(60));
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        assertEquals("1 of 3", text(episode, R.id.track_text));
        // Prev from track 0 is expected to wrap to the last track, which sets up the OFF case at
        // the end of the playlist.
        click(list, R.id.prev);
        host.await(() -> audio.isPlaying() && audio.currentTrackIndex == 2);

        // OFF: playback stops after the last track.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        // With repeat OFF, the end of the last track stops the service, and index 2 is kept.
        idle(Duration.ofSeconds(61));
        assertTrue(audio.isStopped());
        assertEquals(2, audio.currentTrackIndex);
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStops() throws IOException {
        Podcast12978 list = host.openList(3);
        // Episode 2 is row 1; caching it first gives that row's track a local file before its menu
        // is opened.
        cache(EPISODE2);
        rowMenu(list, 1, "Play");
        host.await(() -> audio.isPlaying());
        assertEquals(1, audio.currentTrackIndex);

        idle(Duration.ofSeconds(5));
        rowMenu(list, 1, "Pause");
        host.await(() -> audio.isPaused());
        // Rewind while paused must bring the position to 0 once the host settles.
        rowMenu(list, 1, "Rewind");
        host.settle();
        assertEquals(0, audio.getCurrentPosition());
        rowMenu(list, 1, "Stop");
        host.await(() -> audio.isStopped());
    }

    @Test
    public void episodePlaysACachedFileLocally() throws IOException {
        Podcast12978_Episode episode = openEpisode(host.openList(3), 1);
        File file = cache(EPISODE2);
        click(episode, R.id.play);
        host.await(() -> audio.isPlaying());
        assertTrue(audio.isPlayingLocalFile());
        // The newest player's data source must be the cached file's path, not the episode uri.
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void playerErrorStopsAndBothScreensShowIt() {
        // Every source gets a 60000 ms stub with an error scheduled at 10000 ms; the provider is
        // set before the list opens, so the player for row 1 uses it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(10000, 1, -1004);
            return info;
        });
        Podcast12978 list = host.openList(3);
        Podcast12978_Episode episode = openEpisode(list, 1);
        // The error receiver is registered before play, so the one error broadcast is caught.
        List<String> errors = errors();
        click(episode, R.id.play);
        host.await(() -> audio.isPlaying());

        // 11 s passes the error at 10 s; exactly one message is expected, and the list must show
        // it as its track title.
        idle(Duration.ofSeconds(11));
        assertEquals(1, errors.size());
        assertTrue(audio.isStopped());
        assertEquals("Error", text(episode, R.id.status_text));
        assertTrue(shows(episode, R.id.play));
        assertEquals(errors.get(0), text(list, R.id.track_title));
    }

    @Test
    public void refreshWhilePlayingKeepsTheTrackPlaying() {
        Podcast12978 list = host.openList(3);
        // Stream plays row 1 with no cached file.
        rowMenu(list, 1, "Stream");
        host.await(() -> audio.isPlaying());
        Playlist before = audio.getPlaylist();

        shadowOf(list).clickMenuItem(R.id.refresh);
        // Refresh must give the service a new playlist object, so a reference comparison detects
        // the swap.
        host.await(() -> audio.getPlaylist() != before);
        host.settle();
        assertTrue(audio.isPlaying());
        // Both the service and the new playlist keep track 1, and next still reaches 2, so the
        // track survived the swap.
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(list, R.id.next);
        host.await(() -> audio.isPlaying() && audio.currentTrackIndex == 2);
    }

    @Test
    public void playPendingIntentLoadsTheSavedPlaylistWithNoScreenOpen() throws Exception {
        host.openList(3);
        Playlist saved = Podcast12978_PlaylistManager.getPlaylist();
        // Waits until the playlist file exists before this host is closed.
        host.await(() -> Podcast12978_PlaylistManager.isSaved(host.app));
        host.close();
        // A new Host on the same application has no screen open, so audio must be fetched again
        // from it.
        host = Host.forApp(host.app);
        audio = host.service(AudioService.class);

        // Index 0 is stale (say a new episode came first since): the title finds the track.
        Podcast12978.getPlayPendingIntent(host.app, saved, 0, "Episode 2: Going Further",
                RequestCodeGenerator.next()).send();
        host.await(() -> audio.isPlaying());
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
    }

    @Test
    public void playPendingIntentWithNoSavedPlaylistReportsIt() throws Exception {
        List<String> errors = errors();
        // No playlist has been saved in this test, so a null playlist and title must produce
        // error_no_playlist while the service stays stopped.
        Podcast12978.getPlayPendingIntent(host.app, null, 0, null, RequestCodeGenerator.next()).send();
        host.await(() -> !errors.isEmpty());
        assertEquals(host.app.getString(R.string.error_no_playlist), errors.get(0));
        assertTrue(audio.isStopped());
    }

    private Podcast12978_Episode openEpisode(Podcast12978 list, int row) {
        // Tapping the row and settling opens the episode screen for that row.
        row(list, row).performClick();
        host.settle();
        return host.last(Podcast12978_Episode.class);
    }

    private static View row(Podcast12978 list, int row) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView;
    }

    /** Long-presses the row and picks the item of that title from its context menu. */
    private void rowMenu(Podcast12978 list, int row, String title) {
        // The long press must be consumed; the menu it opens is read as the latest android.app
        // AlertDialog's list.
        assertTrue(row(list, row).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their toString text, and the first match is clicked.
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        // Reached only when no entry has that title.
        fail("no " + title + " in the menu of row " + row);
    }

    /** What a user's drag does: the bar moves, and its listener hears fromUser. */
    private static void drag(SeekBar bar, int progress) {
        // setProgress alone reports the change as not from the user, so the listener is also
        // called directly with fromUser true.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /** A downloaded file for the uri, in the shared cache that both screens and the service read. */
    private File cache(String uri) throws IOException {
        // Settles pending work first, then creates an empty episode.mp3 in the cache folder and
        // marks the uri downloaded under that path.
        host.settle();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        File file = new File(cache.getFolder(), "episode.mp3");
        file.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, which fails the test, so cache()
        // is called at most once per test.
        assertTrue(file.createNewFile());
        cache.setPath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        return file;
    }

    /** The messages of AudioService's ERROR broadcasts from now on. */
    private List<String> errors() {
        List<String> messages = new ArrayList<>();
        // A receiver registered now misses earlier broadcasts, so tests call errors() before the
        // action that should fail.
        IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478969.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("com.mivorio.dev476632.app478969.extra.ERROR_MESSAGE"));
            }
        }, filter);
        return messages;
    }

    /** Advances the virtual clock, then delivers what that started. */
    private void idle(Duration duration) {
        // idleFor runs the main looper's tasks due within the duration, then settle delivers the
        // work those tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        host.settle();
    }

    /** The virtual clock moves a little while the host delivers. */
    private void assertPlayingAt(int position) {
        int at = audio.getCurrentPosition();
        // For 45000, any position from 45000 to 45999 passes, and only while the service is
        // playing.
        assertTrue(audio.isPlaying() && at >= position && at < position + 1000);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static boolean shows(Activity activity, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both return false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
