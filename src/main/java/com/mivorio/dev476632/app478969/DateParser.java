package com.mivorio.dev476632.app478969;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses RFC 822 dates as used in podcast feeds.
 */
public class DateParser {

    /**
     * Tried in order; the weekday and the seconds are optional in RFC 822. For parsing, "Z"
     * accepts both numeric offsets and zone names such as GMT or EST.
     */
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm Z"
    };

    /**
     * Returns the date, or null if the text matches none of the patterns.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        // RFC 822 allows "UT", which SimpleDateFormat does not know.
        if (text.endsWith(" UT")) {
            text = text + "C";
        }
        for (String pattern : PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call gets its own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
