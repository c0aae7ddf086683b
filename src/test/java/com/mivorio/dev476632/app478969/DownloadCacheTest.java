/*
 * Drives the download and audio cache paths end to end under Robolectric. Each test builds a Host,
 * which hands started services and activities to the real classes. The test then acts through
 * options menus, context menus or direct calls on AudioCacheService and FileDownloader. A
 * FeedServer over stubs/feed is started and set up with useAsProxy before each test and stopped
 * after it, and the stored files are compared with that folder's bytes. Results are read from
 * status texts, menu visibility, recorded broadcasts, the cache's answers and the files on the
 * mounted external storage, polling through Host.await for up to ten seconds.
 */
package com.mivorio.dev476632.app478969;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads and the audio cache: the screens' menus, AudioCacheService and FileDownloader against
 * the stub feed host, the files on external storage and audio_cache.dat across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * The tests pair list rows with these URLs: row 0 is episode3, row 1 is episode2 and row 2 is
     * episode1, as the row clicks and the later checks match them.
     */
    private static final String FEED = "http://feeds.podcast.example/";
    private static final String EPISODE3 = FEED + "media/episode3.mp3";
    private static final String EPISODE2 = FEED + "media/episode2.mp3";
    private static final String EPISODE1 = FEED + "media/episode1.mp3";

    /**
     * A relative folder, so it resolves against the test's working directory; its
     * media/episode3.mp3 is also the byte reference in the first test.
     */
    private final FeedServer server = new FeedServer(new File("stubs/feed"));
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // External storage is reported as mounted before any download starts, so downloads have
        // somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Started before useAsProxy is called and before any screen in the test body fetches the
        // feed.
        server.start();
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        // JUnit runs this after failed tests too, so the server is stopped either way.
        server.stop();
    }

    @Test
    public void downloadFromEpisodeMenuStoresTheFileAndShowsDownloaded() throws Exception {
        Host host = Host.forApp(app);
        Podcast12978_Episode episode = openEpisode(host, 0);
        TextView status = episode.findViewById(R.id.status_text);

        // The same Menu object is checked again after the download, so the screen has to change
        // visibility on these items in place.
        Menu menu = shadowOf(episode).getOptionsMenu();
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.download);
        // Each poll delivers pending service starts and broadcasts and idles the loopers, so the
        // download runs to its end before the status changes.
        host.await(() -> "Downloaded".equals(status.getText().toString()));
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());

        // generatePath on the empty map gives the path a URL is stored under, which must lie under
        // the public podcasts directory.
        File stored = new File(AudioCacheMap.EMPTY.generatePath(EPISODE3));
        assertTrue(stored.getPath().startsWith(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath()));
        // The stored file must equal, byte for byte, the file the server sent.
        assertArrayEquals(Files.readAllBytes(new File("stubs/feed/media/episode3.mp3").toPath()),
                Files.readAllBytes(stored.toPath()));
        // The cache's record for the URL points at that same path.
        assertEquals(stored.getPath(), host.service(AudioCacheService.class).getCachedPath(EPISODE3));

        // A request for the stored file hands nothing on, so it leaves no foreground notice.
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Asking again for a stored URL is still accepted and returns true.
        assertTrue(cache.download(EPISODE3, false));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAskedForBeforeTheFirstSelectIsKeptAndStored() {
        Host host = Host.forApp(app);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.download(EPISODE1, false));
        // Loads or creates the cache under this name while the EPISODE1 request is pending.
        cache.select("audio_cache.dat");
        host.await(() -> cache.hasCachedFile(EPISODE1));
    }

    @Test
    public void downloaderNamesTheFileInAGivenFolderAfterTheUrl() throws Exception {
        // The plain constructor sets up no bindings, because only the started-service delivery
        // done by await is needed here.
        Host host = new Host(app);
        File folder = Files.createTempDirectory("podcasts").toFile();
        // The extra keys are written out in full, so renaming them in FileDownloader breaks this
        // test.
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra("com.mivorio.dev476632.app478969.extra.FROM_URI", EPISODE1);
        intent.putExtra("com.mivorio.dev476632.app478969.extra.TO_PATH", folder.getPath());
        // Robolectric only records this start; Host.await passes it to
        // FileDownloader.onStartCommand.
        app.startService(intent);
        host.await(() -> new File(folder, "episode1.mp3").isFile());
    }

    @Test
    public void downloadWhileAnotherEpisodePlaysKeepsItsOwnPosition() {
        Host host = Host.forApp(app);
        Podcast12978_Episode playing = openEpisode(host, 0);
        playing.findViewById(R.id.play).performClick();
        host.await(() -> host.service(AudioService.class).isPlaying());
        // Five seconds of main-looper time give the playing episode a nonzero position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // host.last finds the list screen that openEpisode launched, still below the episode
        // screen.
        RecyclerView recycler = host.last(Podcast12978.class).findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        Podcast12978_Episode episode = host.last(Podcast12978_Episode.class);
        TextView status = episode.findViewById(R.id.status_text);
        shadowOf(episode).clickMenuItem(R.id.download);
        host.await(() -> "Downloaded".equals(status.getText().toString()));
        // getProgress is a position in milliseconds, as the check for at least 5000 after five
        // seconds of playback elsewhere shows.
        assertEquals(0, host.service(AudioCacheService.class).getProgress(EPISODE2));
    }

    @Test
    public void downloadAndPlayFromListPlaysTheStoredFile() {
        Host host = Host.forApp(app);
        RecyclerView recycler = host.openList(3).findViewById(R.id.recycler);

        // Row 1 is episode2; contextItem long-presses the row and taps the entry with this label.
        contextItem(host, recycler.findViewHolderForAdapterPosition(1).itemView, "Download and play");
        AudioService player = host.service(AudioService.class);
        host.await(player::isPlaying);

        assertTrue(new File(AudioCacheMap.EMPTY.generatePath(EPISODE2)).isFile());
        assertEquals(EPISODE2, player.getCurrentItem().uri);
        // The current item's URL together with isPlayingLocalFile shows the stored copy is played
        // rather than the stream.
        assertTrue(player.isPlayingLocalFile());
    }

    @Test
    public void downloadFirstModePlaysTheEpisodeOnceStored() {
        // The mode is written before the Host and screens are created so they read DOWNLOAD_FIRST;
        // commit writes synchronously, unlike apply.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("playback_mode", PlaybackMode.DOWNLOAD_FIRST.name()).commit();
        Host host = Host.forApp(app);
        Podcast12978_Episode episode = openEpisode(host, 1);
        AudioService player = host.service(AudioService.class);

        // In this mode a plain Play has to fetch the file first and then play the stored copy.
        episode.findViewById(R.id.play).performClick();
        host.await(player::isPlaying);
        assertTrue(new File(AudioCacheMap.EMPTY.generatePath(EPISODE2)).isFile());
        assertEquals(EPISODE2, player.getCurrentItem().uri);
        assertTrue(player.isPlayingLocalFile());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Sends the first 2 MB (one progress report), then holds the rest until released.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            int first = 2 * 1024 * 1024;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length includes the held 4096 bytes, so the client keeps waiting for
            // them until the latch opens.
            exchange.sendResponseHeaders(200, first + 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[first]);
                out.flush();
                // The wait is bounded at ten seconds, so the handler ends even if nothing counts
                // the latch down.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[4096]);
            } catch (Exception e) {
                // the client went away
            } finally {
                // The exchange is closed on every path, including when a write fails after the
                // client has gone.
                exchange.close();
            }
        });
        slow.start();
        try {
            Host host = Host.forApp(app);
            Podcast12978_Episode episode = openEpisode(host, 0);
            TextView status = episode.findViewById(R.id.status_text);
            // The receiver is registered before the download starts so DOWNLOADING is not missed;
            // entries keep only the part after this prefix.
            List<String> broadcasts = record("com.mivorio.dev476632.app478969.FileDownloader.broadcast.");
            // Only the port of the standard Java HTTP proxy setting changes, sending proxied
            // requests to the slow server for the rest of the test.
            System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));

            View progress = episode.findViewById(R.id.download_progress);

            shadowOf(episode).clickMenuItem(R.id.download);
            // awaitWhileRunning leaves the worker looper alone, because that looper is blocked
            // inside the transfer; only the main looper and deliveries are served.
            host.awaitWhileRunning(() -> progress.getVisibility() == View.VISIBLE);
            // The bytes read ("Downloading x of y") or, when the cache's status change lands after
            // the progress report, the status label.
            assertTrue(status.getText().toString().startsWith("Downloading"));
            // The menu follows once the cache has the item as DOWNLOADING.
            host.awaitWhileRunning(() -> shadowOf(episode).getOptionsMenu().findItem(R.id.cancel_download).isVisible());
            // Cancel is sent while the worker is still blocked on the held response.
            shadowOf(episode).clickMenuItem(R.id.cancel_download);
            // Cancelled shows before the worker has stopped, from the cache's own broadcast.
            host.awaitWhileRunning(() -> "Cancelled".equals(status.getText().toString()));

            // Releases the held bytes so the worker's blocked read can return.
            release.countDown();
            // The worker's own CANCELLED comes once the transfer has stopped.
            host.await(() -> broadcasts.lastIndexOf("CANCELLED") > broadcasts.indexOf("CANCELLED"));
            host.settle();
            assertFalse(new File(AudioCacheMap.EMPTY.generatePath(EPISODE3)).exists());
            // The order must be exact: start, the single progress report for the first 2 MB, then
            // both cancels, with no DOWNLOADED or ERROR.
            assertEquals("[DOWNLOADING, PROGRESS, CANCELLED, CANCELLED]", broadcasts.toString());
            assertEquals(CacheItem.Status.CANCELLED, host.service(AudioCacheService.class).getStatus(EPISODE3));
            assertEquals("Cancelled", status.getText().toString());
        } finally {
            // Also frees the handler when an assertion failed before the first countDown; counting
            // down an open latch does nothing.
            release.countDown();
            // A delay of 0 stops the server without waiting for open exchanges.
            slow.stop(0);
        }
    }

    @Test
    public void htmlAnswerAndMissingFileEndInError() {
        Host host = Host.forApp(app);
        AudioCacheService cache = host.service(AudioCacheService.class);
        for (String uri : new String[]{FEED + "page.html", FEED + "media/missing.mp3"}) {
            // The request is accepted and returns true; the failure shows only later, in the
            // status.
            assertTrue(cache.download(uri, false));
            host.await(() -> cache.getStatus(uri) == CacheItem.Status.ERROR);
            assertFalse(cache.hasCachedFile(uri));
            assertFalse(new File(AudioCacheMap.EMPTY.generatePath(uri)).exists());
        }
    }

    @Test
    public void deleteFromListRemovesTheFileAndResetsTheItem() {
        Host host = Host.forApp(app);
        RecyclerView recycler = host.openList(3).findViewById(R.id.recycler);
        contextItem(host, recycler.findViewHolderForAdapterPosition(2).itemView, "Download");
        // rowStatus gives null while row 2 has no view holder, so the poll keeps going instead of
        // failing.
        host.await(() -> "Downloaded".equals(rowStatus(recycler, 2)));
        File stored = new File(AudioCacheMap.EMPTY.generatePath(EPISODE1));
        assertTrue(stored.isFile());

        contextItem(host, recycler.findViewHolderForAdapterPosition(2).itemView, "Delete");
        host.await(() -> !stored.exists());
        host.await(() -> "Ready".equals(rowStatus(recycler, 2)));
        assertFalse(host.service(AudioCacheService.class).hasCachedFile(EPISODE1));
    }

    @Test
    public void statusAndPositionSurviveARestartOfTheServices() {
        Host host = Host.forApp(app);
        Podcast12978_Episode episode = openEpisode(host, 0);
        TextView status = episode.findViewById(R.id.status_text);
        shadowOf(episode).clickMenuItem(R.id.download);
        host.await(() -> "Downloaded".equals(status.getText().toString()));
        // Plays the stored file for five seconds and pauses: the position goes to the cache.
        episode.findViewById(R.id.play).performClick();
        host.await(() -> host.service(AudioService.class).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        episode.findViewById(R.id.pause).performClick();
        // At least 5000 ms, because five seconds of clock were idled while playing.
        host.await(() -> host.service(AudioCacheService.class).getProgress(EPISODE3) >= 5000);

        // Only the cache service is destroyed here, so the state seen after the restart has to
        // come from what the service keeps outside static fields.
        host.service(AudioCacheService.class).onDestroy();
        host.settle();

        // The new Host clears the playlist, the playlist status, cachesByKey and
        // LocalBroadcastManager, as a new process would.
        Host restarted = Host.forApp(app);
        RecyclerView recycler = restarted.openList(3).findViewById(R.id.recycler);
        restarted.await(() -> "Paused".equals(rowStatus(recycler, 0)));
        AudioCacheService cache = restarted.service(AudioCacheService.class);
        assertTrue(cache.hasCachedFile(EPISODE3));
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        restarted.settle();
        TextView time = restarted.last(Podcast12978_Episode.class).findViewById(R.id.time_current);
        // 5000 ms shown as minutes and seconds.
        assertEquals("0:05", time.getText().toString());
    }

    @Test
    public void noConnectionRefusesDownload() {
        Host host = Host.forApp(app);
        AudioCacheService cache = host.service(AudioCacheService.class);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as Wi-Fi but disconnected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));

        assertFalse(cache.download(EPISODE3, false));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // peekNextStartedService looks without removing, so any queued FileDownloader start would
        // show here.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(CacheItem.Status.NONE, cache.getStatus(EPISODE3));
    }

    /**
     * Returns a live list that a local receiver fills in arrival order; the receiver stays
     * registered until the next Host resets LocalBroadcastManager.
     */
    private List<String> record(final String prefix) {
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The five actions are DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each under
        // the given prefix.
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so a prefixed PROGRESS action is recorded as PROGRESS.
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
        return actions;
    }

    private static String rowStatus(RecyclerView recycler, int position) {
        // Returns null for a row with no view holder, such as one not yet laid out.
        RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(position);
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.item_status)).getText().toString();
    }

    private static Podcast12978_Episode openEpisode(Host host, int position) {
        // Launches the list, waits for all three rows, taps the row and delivers the episode
        // activity that the tap starts.
        RecyclerView recycler = host.openList(3).findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
        // The newest episode screen, the one this tap opened.
        return host.last(Podcast12978_Episode.class);
    }

    /** Long-presses the view and picks the context menu entry with this label, as a user does. */
    private static void contextItem(Host host, View view, String label) {
        // Fails if no long-click listener handled the press.
        assertTrue(view.performLongClick());
        // The context menu is shown as an AlertDialog holding a list of labels.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (label.equals(adapter.getItem(i).toString())) {
                // Clicks with the adapter's id, as a tap would, then delivers whatever the choice
                // started.
                items.performItemClick(null, i, adapter.getItemId(i));
                host.settle();
                return;
            }
        }
        // No entry matched the label.
        throw new AssertionError("no menu item " + label);
    }
}
