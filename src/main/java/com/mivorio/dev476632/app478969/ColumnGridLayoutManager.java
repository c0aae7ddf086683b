package com.mivorio.dev476632.app478969;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, once the RecyclerView has a width, may raise the span count so each
 * column stays close to its width at the baseline resolution.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The count last requested through setSpanCount; every recalculation starts from it, and the
     * adjusted count goes to the grid alone.
     */
    protected int spanCount;

    /**
     * Adjusts the span count - as specified - for better aesthetics, since the
     * spanCount in combination with the spacings, may not look evenly-spaced
     * for various screen sizes.
     */
    protected final int calculateSpanCount(int spanCount) {

        // Not attached, or the view has been collected: there is no width to measure, so the
        // requested count is kept.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // The width is 0 until the first layout pass has run.
        int screenWidth = recyclerView.getWidth();
        if (screenWidth == 0) {
            // see note about onGlobalLayout() below
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            // Each call on this path adds another listener; each one removes itself after its
            // first callback.
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (DeviceUtils.shouldAdjustSpanCount(context)) {

            int displayWidth = DeviceUtils.getBaselineWidth(context);

            // Our fundamental approach here is to make each column roughly
            // the same width as at the baseline resolution.
            int baselineColumnWidth = displayWidth / spanCount;

            // Go through the next few span-counts and see which ones cause
            // columns to be about the same size.
            int nearestValue = Integer.MAX_VALUE;
            // Example: baseline 360 px with spanCount 2 gives 180 px columns; on a 720 px screen,
            // 2→360 (diff 180), 3→240 (60), 4→180 (0), 5→144 (36, larger, stop), so 4 is chosen.
            // spanCount must be positive.
            int nearestSpanCount = spanCount;
            int lastDifference = Integer.MAX_VALUE;
            // Tries spanCount through spanCount + 8.
            for (int adjustment = 0;
                 adjustment < 9;
                 adjustment++) {

                // Ensure we're going higher, since that is where our
                // columns are more-likely to get closer.
                int candidateSpanCount = spanCount + adjustment;

                int candidateColumnWidth = screenWidth / candidateSpanCount;

                int difference = Math.abs(candidateColumnWidth - baselineColumnWidth);
                // Strict less-than, so on a tie the smaller span count is kept.
                if (difference < nearestValue) {
                    nearestValue = difference;
                    nearestSpanCount = candidateSpanCount;
                } else if (difference > lastDifference) {
                    // if we're getting farther now than before, we've already
                    // hit the nearest one, so no point in checking the others.
                    break;
                }
                lastDifference = difference;
            }

            return nearestSpanCount;

        }

        return spanCount;
    }

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it holds null until
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);

        // Must be set before calculateSpanCount, which reads it.
        recyclerViewRef = new WeakReference<>(view);

        int spanCountToSet = calculateSpanCount(spanCount);

        // Bypasses the override below, so the spanCount field keeps the requested value.
        super.setSpanCount(spanCountToSet);

    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);
        // Cleared so later calculations fall back to the requested count.
        recyclerViewRef = new WeakReference<>(null);

    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Updates the span count when the actual layout of the recycler-view has
     * been calculated.
     * Typically used if we need to adjust the span-count whenever the layout
     * information has been obtained.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView view) {
            this.recyclerView = view;
        }

        /**
         * Whenever the global layout-calculations are done, this method is
         * invoked; it removes itself and recalculates the span count.
         */
        @Override
        public final void onGlobalLayout() {

            // Before API 16 only removeGlobalOnLayoutListener exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // Removed first so each listener recalculates only once.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(
                    calculateSpanCount(spanCount)
            );
        }
    }

}
