/*
 * Robolectric tests of two features: the track info dialog opened from the list screen's context
 * menu, and SetRingtoneService turning an item's audio file into a system sound. The dialog tests
 * save a one-item playlist, open Podcast12978 on it, pick context menu group 6 and read the
 * dialog's views; one test serves stream statistics from a local HttpServer. The ringtone tests
 * call the service's onHandleIntent on the test thread and collect its result broadcasts, which
 * arrive only after the main looper is idled.
 */
package com.mivorio.dev476632.app478969;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {

    @Test
    public void trackInfoDialogShowsTheStreamStatistics() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back to build the stream
        // uri.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, on the same host as the stream, and the dialog's statistics must
        // come from the comma list in its body.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,45,500,10,128,Artist - Song, Part 2</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            View dialog = showTrackInfo("http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
                    AudioItem.Type.LIVE_STREAM);
            // The text after the sixth comma stays whole, commas included, and follows the title
            // after a blank line.
            assertEquals("Live\n\nArtist - Song, Part 2", text(dialog, R.id.title_text));
            String statistics = text(dialog, R.id.shoutcast_text);
            // Passing the text as the message prints it whole when a number is missing.
            assertTrue(statistics, statistics.contains("12") && statistics.contains("10")
                    && statistics.contains("45") && statistics.contains("500") && statistics.contains("128"));
        } finally {
            // Stopping in finally, with no delay, frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoWithoutTagsShowsTheTitleOnly() {
        // A remote file gives no statistics, so the statistics view must be GONE.
        View dialog = showTrackInfo("http://feeds.podcast.example/media/episode1.mp3", AudioItem.Type.REMOTE_FILE);
        assertEquals("Live", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Asks the list screen for the info of its only item, as its context menu group 6 does. */
    private static View showTrackInfo(String uri, AudioItem.Type type) {
        Host host = Host.forApp(RuntimeEnvironment.getApplication());
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Live";
        builder.type = type;
        // A one-item playlist stamped with the current time, so it is fresh when the list loads
        // it.
        Playlist playlist = new Playlist.Builder(host.app).build();
        playlist.items.add(builder.build());
        playlist.timestamp = System.currentTimeMillis();
        Podcast12978_PlaylistManager.setPlaylist(playlist);
        // The SAVE action writes the playlist to the file the list screen reads, and settle lets
        // the save finish before the screen starts.
        host.app.startService(new Intent("com.mivorio.dev476632.app478969.Podcast12978.PlaylistManager.action.SAVE",
                null, host.app, Podcast12978_PlaylistManager.class)
                .putExtra("com.mivorio.dev476632.app478969.PlaylistManager.extra.FILENAME", "Podcast12978_playlist.json"));
        host.settle();
        Podcast12978 list = host.start(new Intent(host.app, Podcast12978.class));
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // The adapter may not be set yet, so it is null-checked before its count is read.
        host.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 1);

        // No real menu is opened; a bare item with group 6 stands in for the context menu choice
        // on the only row.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        list.onContextItemSelected(item);
        // Waits for the support library AlertDialog imported here; its scrollview holds the title
        // and statistics views.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void localFileBecomesNotificationSound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Five known bytes let the test check that the sound file is an exact copy.
        byte[] audio = {1, 2, 3, 4, 5};
        File source = new File(context.getCacheDir(), "chime.mp3");
        try (OutputStream out = new FileOutputStream(source)) {
            out.write(audio);
        }
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = source.getAbsolutePath();
        builder.type = AudioItem.Type.LOCAL_FILE;

        List<Intent> received = run(builder.build(), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(1, received.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, received.get(0).getAction());
        // The default notification sound must now point into the app's external Notifications
        // folder, under the source's file name.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(set);
        assertEquals(new File(context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS), "chime.mp3"),
                new File(set.getPath()));
        assertArrayEquals(audio, Files.readAllBytes(new File(set.getPath()).toPath()));
    }

    @Test
    public void remoteItemWithoutCachedFileIsAnError() {
        // Puts null as the audio_cache.dat cache before the run; the remote item is then expected
        // to end in one ERROR broadcast.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "http://example.com/episode.mp3";
        builder.type = AudioItem.Type.REMOTE_FILE;

        List<Intent> received = run(builder.build(), RingtoneManager.TYPE_RINGTONE);

        assertEquals(1, received.size());
        assertEquals(SetRingtoneService.ACTION_ERROR, received.get(0).getAction());
    }

    private static List<Intent> run(AudioItem item, int type) {
        Context context = RuntimeEnvironment.getApplication();
        // Registered before the service runs, so both result actions are caught.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // create runs the service's setup, and onHandleIntent is then called directly, so the work
        // completes on this thread before the looper is idled.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so idling
        // it delivers them into received.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }
}
