/*
 * Checks the episode screen and parts of the list screen under Robolectric, with a new Host for
 * each test. Most tests put a playlist straight into Podcast12978_PlaylistManager with seed, start
 * the episode screen with a TRACK_INDEX extra and read its views. Sharing is checked by taking the
 * newest ACTION_SEND that Host routed into foreignIntents instead of to an activity. The
 * FeedServer is started before the Host and stopped after each test. The playback mode is changed
 * through the real preference screen and read back with PodcastPreferences.getPlaybackMode.
 */
package com.mivorio.dev476632.app478969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The episode screen: its fields, sharing (there and on the list screen), Up to the list, the
 * toolbar colours, and the playback mode chosen in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    /**
     * seed names items after their position under this folder: the first is episode1.mp3, the
     * second episode2.mp3 and so on.
     */
    private static final String MEDIA = "http://feeds.podcast.example/media/";

    private final FeedServer server = new FeedServer(new File("stubs/feed"));
    /**
     * A new Host for each test, which resets the app's static playlist and cache state.
     */
    private Host host;

    @Before
    public void startHost() throws Exception {
        // Screens this opens (the list after Up) fetch the feed from the stand-in.
        server.start();
        server.useAsProxy();
        host = Host.forApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loadTrackFillsTheFieldsWithAndWithoutDateAndDescription() {
        // RFC 822 form with US month names in GMT, the same form as the fixed date in the share
        // test.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Three days before now, in milliseconds, so the relative date reads "3 days ago".
        String threeDaysAgo = rfc822.format(new Date(System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L));
        // One item has every field, the other has neither date nor description; durations are in
        // seconds.
        seed(item("Full", null, null, threeDaysAgo, "All about it.", 3723), item("Bare", null, null, null, null, 90));

        Podcast12978_Episode full = openEpisode(0);
        assertEquals("Full", text(full, R.id.title_text));
        assertEquals("1 of 2", text(full, R.id.track_text));
        assertEquals("3 days ago", text(full, R.id.date_text));
        assertEquals(View.VISIBLE, full.findViewById(R.id.date_text).getVisibility());
        assertEquals("All about it.", text(full, R.id.description_text));
        // 3723 s is 1 h 2 min 3 s, so the hours part shows; the seek bar maximum is the same span
        // in milliseconds.
        assertEquals("1:02:03", text(full, R.id.time_total));
        assertEquals(3723000, ((SeekBar) full.findViewById(R.id.seekbar)).getMax());

        Podcast12978_Episode bare = openEpisode(1);
        assertEquals("2 of 2", text(bare, R.id.track_text));
        // With no pubDate the date view is gone rather than empty.
        assertEquals(View.GONE, bare.findViewById(R.id.date_text).getVisibility());
        // A missing description falls back to the no_description string.
        assertEquals(full.getString(R.string.no_description), text(bare, R.id.description_text));
        // 90 s has no hours part and reads 1:30.
        assertEquals("1:30", text(bare, R.id.time_total));
        assertEquals(90000, ((SeekBar) bare.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void episodeShareSendsTitleSeasonEpisodeDateAndUrl() {
        String date = "Mon, 02 Jan 2023 12:00:00 +0000";
        seed(item("Full", "1", "2", date, "d", 60), item("Numbered", null, "7", date, "d", 60),
                item("Dated", null, null, date, "d", 60), item("Bare", null, null, null, null, 60));
        // Season and episode go in the parentheses before the date when present: Full has both,
        // Numbered only episode 7, Dated only the date, and Bare has no parentheses.
        String[] expected = {"Full (1, 2, Jan 2, 2023)", "Numbered (7, Jan 2, 2023)", "Dated (Jan 2, 2023)", "Bare"};
        for (int i = 0; i < expected.length; i++) {
            // Fires the toolbar's share item; the expected URL is episode(i+1).mp3 because seed
            // numbers items by position.
            toolbar(openEpisode(i)).getMenu().performIdentifierAction(R.id.share, 0);
            assertEquals("Listening to " + expected[i] + " " + MEDIA + "episode" + (i + 1) + ".mp3", sharedText());
        }
    }

    @Test
    public void listShareDescribesTheCurrentItemAndTheLongPressedRow() throws Exception {
        // Loads the three feed rows, then waits until the playlist is saved to its file.
        host.openList(3);
        host.await(() -> Podcast12978_PlaylistManager.isSaved(host.app));
        host.settle();
        // A later start finds the second episode current in the saved playlist (no playback yet).
        File file = host.app.getFileStreamPath("Podcast12978_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only currentIndex is rewritten; the rest of the saved JSON stays as it was.
        Files.write(file.toPath(), json.put("currentIndex", 1).toString().getBytes(StandardCharsets.UTF_8));
        Podcast12978 list = host.openList(3);

        toolbar(list).getMenu().performIdentifierAction(R.id.share, 0);
        // The toolbar's share describes the current item, index 1, which is episode2.
        assertEquals("Listening to Episode 2: Going Further " + MEDIA + "episode2.mp3", sharedText());

        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Row 0 is episode3; its long-press opens the context menu.
        recycler.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        int share = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The share entry is found by its string resource, so the test does not depend on the
            // label's wording.
            if (list.getString(R.string.audio_context_menu_share).equals(items.getAdapter().getItem(i).toString())) {
                share = i;
            }
        }
        // Sharing from the row describes the long-pressed row, not the current item.
        items.performItemClick(null, share, share);
        assertEquals("Listening to Episode 3: Wrapping Up " + MEDIA + "episode3.mp3", sharedText());
    }

    @Test
    public void upFromTheEpisodeStartsTheList() {
        seed(item("Full", null, null, null, null, 60));
        Podcast12978_Episode episode = openEpisode(0);
        Toolbar toolbar = toolbar(episode);
        ArrayList<View> up = new ArrayList<>();
        // The Up button has no id of its own here, so it is found by the toolbar's navigation
        // content description.
        toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        // Up must finish the episode screen and start the list screen, which settle delivers.
        up.get(0).performClick();
        host.settle();
        assertTrue(episode.isFinishing());
        assertNotNull(host.last(Podcast12978.class));
    }

    @Test
    public void episodeScreenTakesTheToolbarColours() {
        seed(item("Full", null, null, null, null, 60));
        Podcast12978_Episode episode = openEpisode(0);
        int primary = episode.getResources().getColor(R.color.colorPrimary);
        // The header and the controls both take colorPrimary as a plain colour drawable.
        assertEquals(primary, ((ColorDrawable) episode.findViewById(R.id.episode_header).getBackground()).getColor());
        assertEquals(primary, ((ColorDrawable) episode.findViewById(R.id.music_controls).getBackground()).getColor());
        // Text on the toolbar colour takes its contrast colour.
        assertEquals(Color.WHITE, ((TextView) episode.findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void playbackModeChosenInPreferencesIsTheOneRead() {
        seed(item("Full", null, null, null, null, 60));
        // The toolbar's preferences item starts PodcastPreferences, which settle delivers and
        // host.last then finds.
        toolbar(openEpisode(0)).getMenu().performIdentifierAction(R.id.preferences, 0);
        host.settle();
        PodcastPreferences preferences = host.last(PodcastPreferences.class);
        assertNotNull(preferences);
        // STREAM is the mode before any choice is made.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlaybackMode(host.app));

        // The entries are "Streaming", "Downloading first".
        choose(preferences, 1);
        assertEquals(PlaybackMode.DOWNLOAD_FIRST, PodcastPreferences.getPlaybackMode(host.app));
        // getEntry gives the label for the stored value.
        assertEquals("Downloading first", ((ListPreference) preferences.findPreference("playback_mode")).getEntry());
        choose(preferences, 0);
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlaybackMode(host.app));
    }

    /** Taps the playback mode row and picks the entry in its dialog. */
    private void choose(PodcastPreferences preferences, int entry) {
        // Row 0 is the playback mode; clicking it with its real view opens the list dialog, and
        // the idle lets the dialog show before it is read.
        ListView rows = preferences.getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        // Idles again so the choice is stored before the caller reads the mode.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Durations are in seconds; null season, episode, pubDate or description exercise the screens'
     * handling of missing fields.
     */
    private static AudioItem item(String title, String season, String episode, String pubDate,
                                  String description, int duration) {
        AudioItem item = new AudioItem();
        item.title = title;
        item.season = season;
        item.episode = episode;
        item.pubDate = pubDate;
        item.description = description;
        item.duration = duration;
        return item;
    }

    /** Hands the list screen's playlist to the episode screen as a row tap does. */
    private void seed(AudioItem... items) {
        // The same path and activity class the list screen would set, so the episode screen treats
        // the playlist as its own.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Podcast12978/podcast_playlist_0";
        builder.activityClassName = Podcast12978_Episode.class.getName();
        builder.items = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            // URLs come from position, so index 0 gets episode1.mp3.
            items[i].uri = MEDIA + "episode" + (i + 1) + ".mp3";
            builder.items.add(items[i]);
        }
        // The playlist is static state, read by the episode screen when it starts.
        Podcast12978_PlaylistManager.setPlaylist(builder.build());
    }

    private Podcast12978_Episode openEpisode(int index) {
        // TRACK_INDEX is zero-based; track_text shows it one-based, so index 0 of two items reads
        // "1 of 2".
        Intent intent = new Intent(host.app, Podcast12978_Episode.class).putExtra("TRACK_INDEX", index);
        Podcast12978_Episode episode = host.start(intent);
        host.settle();
        return episode;
    }

    /** The text of the ACTION_SEND the last action started. */
    private String sharedText() {
        // Delivers pending activity starts, so the share intent lands in foreignIntents.
        host.deliver();
        assertTrue("nothing shared", !host.foreignIntents.isEmpty());
        // Removes the newest entry, so each call reads the most recent share.
        Intent send = host.foreignIntents.remove(host.foreignIntents.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Toolbar toolbar(Activity activity) {
        // The appcompat action bar view is the screen's Toolbar.
        return activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
