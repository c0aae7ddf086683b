package com.mivorio.dev476632.app478969;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download progress.
 */
public class FormatUtils {

    /**
     * "m:ss", or "h:mm:ss" from one hour; negative times give "0:00".
     */
    public static String formatTime(int ms) {
        return formatSeconds(ms / 1000);
    }

    /**
     * Same format as {@link #formatTime(int)}, from a number of seconds.
     */
    public static String formatDuration(int seconds) {
        return formatSeconds(seconds);
    }

    /**
     * Fills %1$s and %2$s of the format with the sizes read and total.
     */
    public static String formatProgress(Context context, long read, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, read),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills %1$s of the format with the size read.
     */
    public static String formatProgress(Context context, long read, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, read));
    }

    /**
     * Byte counts in kilobytes, so files over 2 GB still fit a ProgressBar's int range.
     */
    public static int toProgressValue(long bytes) {
        return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
    }

    private static String formatSeconds(int seconds) {
        if (seconds < 0) {
            return "0:00";
        }
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
