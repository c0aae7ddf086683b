package com.mivorio.dev476632.app478969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/**
 * The widgets other screens use and the app's Glide module, each as its caller uses it: a grid
 * list put on a shown screen, a list leaving its window, and Glide set up on the app's context.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Puts a 720 px wide list with a two-column ColumnGridLayoutManager on a shown screen: it is
     * attached at once, with width 0, and laid out on the next frame.
     */
    private static RecyclerView showGridList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(list, new FrameLayout.LayoutParams(720, ViewGroup.LayoutParams.MATCH_PARENT));
        assertEquals(0, list.getWidth());
        assertEquals(2, spanCount(list));
        layOut(list);
        assertEquals(720, list.getWidth());
        return list;
    }

    private static void layOut(RecyclerView list) {
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int spanCount(RecyclerView list) {
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    /** 720 px display at mdpi, baseline 360 px: 180 px columns, so the 720 px list gets 4. */
    @Test
    @Config(qualifiers = "w720dp-mdpi")
    public void gridRaisesSpanCountOnceAfterFirstLayoutOnADisplayWiderThanBaseline() {
        RecyclerView list = showGridList();
        assertEquals(4, spanCount(list));

        // Recalculated once only: starting again from 4 on the next layout would give 8.
        layOut(list);
        assertEquals(4, spanCount(list));

        // Attached again, it starts from the requested 2 once more.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        layOut(list);
        assertEquals(4, spanCount(list));
    }

    /** Default 320 dp display at mdpi is narrower than the 360 px baseline: the same list keeps 2. */
    @Test
    public void gridKeepsRequestedSpanCountOnADisplayNotWiderThanBaseline() {
        assertEquals(2, spanCount(showGridList()));
    }

    @Test
    public void detachingListDropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, null, null, null, null);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(adapter, list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    /** Glide 3 finds the module through the manifest meta-data; its own default is PREFER_RGB_565. */
    @Test
    public void glideAppliesTheAppsModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
