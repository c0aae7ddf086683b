package com.mivorio.dev476632.app478969;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Theme, colour and display-size queries.
 */
public class DeviceUtils {

    /**
     * Width, in dp, of the display the layouts were designed for.
     */
    private static final int BASELINE_WIDTH_DP = 360;

    /**
     * Resolves a theme attribute to the resource id it references, or 0 if the theme does not
     * set it.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Reads colorPrimary from the given theme or style; -1 when it is not set there.
     */
    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId,
                new int[] {android.support.v7.appcompat.R.attr.colorPrimary});
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /**
     * Black for light colours, white for dark ones, judged by perceived luminance.
     */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static boolean shouldAdjustSpanCount(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getBaselineWidth(context);
    }

    /**
     * The baseline width in pixels for the display's density.
     */
    public static int getBaselineWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BASELINE_WIDTH_DP, metrics));
    }
}
