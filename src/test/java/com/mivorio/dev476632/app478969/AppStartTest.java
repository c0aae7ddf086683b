/*
 * Starts the stub feed server and opens the list screen through Host. It then checks the title in
 * the first row, clicks that row, and checks that the episode screen shows the same title. Each
 * screen reached is drawn to a PNG under target/screenshots, and the server is stopped after every
 * test.
 */
package com.mivorio.dev476632.app478969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: opens the app from its launcher entry, with the stub feed host serving the feed,
 * and writes a screenshot of each screen it reaches to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Serves files from the stubs/feed folder, a path relative to the test's working directory.
     */
    private final FeedServer server = new FeedServer(new File("stubs/feed"));

    /**
     * Runs after each test even when an assertion fails, so the server does not stay up into the
     * next test.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listShowsTheFeedAndOpensTheFirstEpisode() throws IOException {
        server.start();
        server.useAsProxy();
        Host host = Host.forApp(RuntimeEnvironment.getApplication());
        Podcast12978 list = host.openList(3);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        screenshot(list, "list");

        // findViewHolderForAdapterPosition returns null when position 0 has not been laid out, so
        // the next line then throws NullPointerException.
        RecyclerView.ViewHolder first = recycler.findViewHolderForAdapterPosition(0);
        assertEquals("Episode 3: Wrapping Up", ((TextView) first.itemView.findViewById(R.id.item_title)).getText().toString());
        first.itemView.performClick();
        // The episode activity is looked up only after settle returns; assertNotNull fails if no
        // Podcast12978_Episode is found.
        host.settle();
        Podcast12978_Episode episode = host.last(Podcast12978_Episode.class);
        assertNotNull(episode);
        assertEquals("Episode 3: Wrapping Up", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        screenshot(episode, "episode");
    }

    static void screenshot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException for a zero width or height, so the
        // activity's decor view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // mkdirs creates target/screenshots relative to the working directory; an existing folder
        // is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so compress ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
