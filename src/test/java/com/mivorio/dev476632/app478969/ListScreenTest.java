/*
 * Robolectric tests of the podcast list screen. They drive Podcast12978 against a temporary copy
 * of the stub feed, so each test can rewrite or delete podcast.xml. Before each test the feed
 * folder is built and FeedServer is started on it. A receiver also records the playlist manager's
 * local broadcasts in arrival order in a shared list. Tests open the list through Host, wait on
 * that list or on the manager's state, and then read rows, the toolbar's Refresh item and the
 * saved playlist file; tests that check order clear the list first.
 */
package com.mivorio.dev476632.app478969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The list screen: the feed expands into its episodes, a saved playlist loads back within its
 * age, Refresh fetches the feed again, and a row opens the episode screen on that row.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    /**
     * Common prefix of the manager's action names; the receiver strips it, so each entry reads as
     * the bare name, such as PLAYLIST_SAVED.
     */
    private static final String BROADCAST = "com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.broadcast.";
    /**
     * Base of the episode uris that the expanded playlist items are expected to carry.
     */
    private static final String MEDIA = "http://feeds.podcast.example/media/";

    /**
     * A fresh folder per test, so a feed rewritten in one test never reaches another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Root the server serves; podcast.xml inside it is what readFeed and writeFeed change.
     */
    private File feed;
    private FeedServer server;
    private Host host;
    /** The playlist manager's broadcasts, by name, with ":" and the STATUS extra for ERROR. */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void serveFeed() throws Exception {
        // Copies the stub feed and its three media files into the temporary folder in the same
        // layout, so tests can edit and delete them.
        feed = temp.newFolder("feed");
        File media = new File(feed, "media");
        media.mkdir();
        Files.copy(new File("stubs/feed/podcast.xml").toPath(), new File(feed, "podcast.xml").toPath());
        for (int i = 1; i <= 3; i++) {
            Files.copy(new File("stubs/feed/media/episode" + i + ".mp3").toPath(),
                    new File(media, "episode" + i + ".mp3").toPath());
        }
        // The server is started and set up before any screen opens, since opening the list is what
        // the tests rely on to fetch the feed.
        server = new FeedServer(feed);
        server.start();
        server.useAsProxy();
        host = Host.forApp(RuntimeEnvironment.getApplication());

        // Listens for the five manager actions the tests check; CATEGORY_DEFAULT is added because
        // a filter matches only if it holds every category the intent carries.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Trimming the prefix and appending any status gives entries such as
                // PLAYLIST_LOADED or ERROR:ERROR_EXPANDING, which the tests compare as plain
                // strings.
                String status = intent.getStringExtra("com.mivorio.dev476632.app478969.PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void feedExpandsIntoEpisodesNewestFirst() throws Exception {
        // The feed names its newest episode last.
        String xml = readFeed();
        // With DOTALL the pattern spans lines, and the lazy .*? stops at the Episode 3 item's own
        // </item>, so replacing the whole text with group 1 leaves just that item.
        String third = xml.replaceAll("(?s).*(<item>\\s*<title>Episode 3.*?</item>).*", "$1");
        // Removing the item and reinserting it before </channel> makes it the feed's last entry,
        // so the newest-first rows below show that row order does not follow feed order.
        writeFeed(xml.replace(third, "").replace("</channel>", third + "</channel>"));
        Podcast12978 list = host.openList(3);

        // A fresh install has no saved playlist, so NOT_LOADED is expected before the expansion.
        assertTrue(broadcasts.contains("PLAYLIST_NOT_LOADED"));
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals("Episode 3: Wrapping Up", rowTitle(list, 0));
        assertEquals("Episode 2: Going Further", rowTitle(list, 1));
        assertEquals("Episode 1: Getting Started", rowTitle(list, 2));

        // Items are read from the manager's static playlist, where index 0 is the newest, matching
        // row 0.
        Playlist playlist = Podcast12978_PlaylistManager.getPlaylist();
        AudioItem newest = playlist.getItem(0);
        assertEquals(MEDIA + "episode3.mp3", newest.uri);
        assertEquals("The third episode, with no season or episode number.", newest.description);
        assertEquals("Tue, 21 Mar 2023 08:30:00 GMT", newest.pubDate);
        // Expected durations are written as minutes * 60 + seconds, so 25 * 60 + 7 is 1507 and 12
        // * 60 + 34 is 754.
        assertEquals(3723, newest.duration);
        // Episode 3 carries no season or episode number, so both fields must be null.
        assertEquals(null, newest.season);
        assertEquals(null, newest.episode);
        AudioItem second = playlist.getItem(1);
        assertEquals(MEDIA + "episode2.mp3", second.uri);
        assertEquals(25 * 60 + 7, second.duration);
        assertEquals("1", second.season);
        assertEquals("2", second.episode);
        assertEquals(12 * 60 + 34, playlist.getItem(2).duration);

        // SAVE_AFTER_EXPANDING: the expansion is on file for the next start.
        host.await(() -> broadcasts.contains("PLAYLIST_SAVED"));
        // The saved file is found by this name in the app's private files directory, the same path
        // ageSavedPlaylist edits.
        assertTrue(host.app.getFileStreamPath("Podcast12978_playlist.json").isFile());
    }

    @Test
    public void refreshFetchesTheFeedAgainShowingProgressMeanwhile() throws Exception {
        Podcast12978 list = host.openList(3);
        // The test treats an expanded action view on Refresh as the progress indicator, so it must
        // start collapsed.
        MenuItem refresh = toolbar(list).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        // The feed drops its oldest episode.
        writeFeed(readFeed().replaceAll("(?s)<item>\\s*<title>Episode 1.*?</item>", ""));

        // Triggering the item as a menu action starts the second fetch, and the action view must
        // expand at once.
        toolbar(list).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Two rows means the edited feed, without Episode 1, has replaced the old three; settle
        // then lets the progress view collapse before it is checked.
        host.await(() -> recycler.getAdapter().getItemCount() == 2);
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Newest first, the two remaining rows are Episode 3 and then Episode 2.
        assertEquals("Episode 2: Going Further", rowTitle(list, 1));
    }

    @Test
    public void unreadableFeedGivesErrorExpandingAndHidesProgress() throws Exception {
        Podcast12978 list = host.openList(3);
        MenuItem refresh = toolbar(list).getMenu().findItem(R.id.refresh);

        // A 404, then no feed server at all.
        Files.delete(new File(feed, "podcast.xml").toPath());
        // Attempt 1 meets the deleted feed file; the server.stop at the end of it makes attempt 2
        // meet no server, and both must end the same way.
        for (int attempt = 1; attempt <= 2; attempt++) {
            // Cleared each round, so the checks see only this attempt's broadcasts.
            broadcasts.clear();
            toolbar(list).getMenu().performIdentifierAction(R.id.refresh, 0);
            assertTrue(refresh.isActionViewExpanded());
            host.await(() -> broadcasts.contains("ERROR:ERROR_EXPANDING"));
            host.settle();
            // The manager also keeps the status for later queries, and after the failure it still
            // reads ERROR_EXPANDING.
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast12978_PlaylistManager.getStatus(list));
            assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
            assertFalse(refresh.isActionViewExpanded());
            // The episodes already shown stay.
            assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
            server.stop();
        }
    }

    @Test
    public void savedPlaylistLoadsWithinItsAgeOnly() throws Exception {
        host.openList(3);
        // Waits until the first expansion is saved and the manager is idle, so the file is
        // complete before it is aged.
        host.await(() -> broadcasts.contains("PLAYLIST_SAVED") && !Podcast12978_PlaylistManager.isWorking(host.app));
        // From here on only the saved file can fill the list.
        server.stop();

        // At 23 hours old the file is expected to load, and at 25 hours below it is not, so the
        // age limit lies between them.
        ageSavedPlaylist(23);
        broadcasts.clear();
        Podcast12978 second = host.openList(3);
        // LOADED must be the very first broadcast, so the rows come from the file and not from a
        // fetch.
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals("Episode 1: Getting Started", rowTitle(second, 2));
        assertEquals(3723, Podcast12978_PlaylistManager.getPlaylist().getItem(0).duration);
        // Loading leads to another save, so the test waits for it and for the manager to go idle;
        // the aging below then edits the file last written.
        host.await(() -> broadcasts.contains("PLAYLIST_SAVED") && !Podcast12978_PlaylistManager.isWorking(host.app));
        host.settle();

        ageSavedPlaylist(25);
        broadcasts.clear();
        // With the file too old and no server, NOT_LOADED comes first and the fetch that follows
        // fails.
        host.launch();
        host.await(() -> broadcasts.contains("ERROR:ERROR_EXPANDING"));
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.get(0));
        assertFalse(broadcasts.contains("PLAYLIST_LOADED"));
    }

    @Test
    public void rowTapOpensTheEpisodeScreenOnThatRow() {
        Podcast12978 list = host.openList(3);
        RecyclerView recycler = list.findViewById(R.id.recycler);

        // Row 2 is the oldest episode; the episode screen receives that index as TRACK_INDEX and
        // shows it 1-based, hence 3 of 3.
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        Podcast12978_Episode episode = host.last(Podcast12978_Episode.class);
        assertNotNull(episode);
        assertEquals(2, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 1: Getting Started", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("3 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
    }
    private String readFeed() throws Exception {
        // Reads the feed as UTF-8, the same encoding writeFeed uses, so edits round-trip
        // unchanged.
        return new String(Files.readAllBytes(new File(feed, "podcast.xml").toPath()), StandardCharsets.UTF_8);
    }

    private void writeFeed(String xml) throws Exception {
        Files.write(new File(feed, "podcast.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Moves the saved playlist's expansion time the given number of hours into the past. */
    private void ageSavedPlaylist(int hours) throws Exception {
        // The file must already exist, so callers wait for PLAYLIST_SAVED first.
        File file = host.app.getFileStreamPath("Podcast12978_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only the timestamp changes; 23 hours gives 23 * 3600 * 1000 = 82,800,000 ms, and the
        // 1000L keeps the product in long arithmetic.
        json.put("timestamp", System.currentTimeMillis() - hours * 60 * 60 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Toolbar toolbar(Podcast12978 list) {
        // The screen's toolbar is found under the appcompat action bar id, and it holds the menu
        // with Refresh.
        return list.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    private static String rowTitle(Podcast12978 list, int position) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the position
        // must be a row on screen.
        RecyclerView recycler = list.findViewById(R.id.recycler);
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.item_title)).getText().toString();
    }
}
