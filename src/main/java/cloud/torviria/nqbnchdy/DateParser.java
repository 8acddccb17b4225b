/*
 * parse trims the input and rewrites an ISO 8601 zone into a form the Z pattern reads. It then
 * tries each pattern with a fresh, non-lenient, US-locale formatter and returns the first result
 * that consumes the whole string.
 */
package cloud.torviria.nqbnchdy;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date strings found in feeds and resource arrays: RFC 822 (RSS pubDate), ISO 8601,
 * plain yyyy-MM-dd and a bare year. Dates without a zone are taken in the default time zone.
 */
public final class DateParser {
    // Tried in order; a pattern matches only when it consumes the whole string.
    private static final String[] PATTERNS = {
            // RFC 822, with or without day name and seconds; numeric or named zone
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm z",
            // ISO 8601; the zone has been normalised to +hhmm below
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    /**
     * Returns the parsed date, or null when the string is null or matches none of the formats.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        // ISO 8601 zones "Z" and "+hh:mm" become "+0000" and "+hhmm", which pattern Z reads.
        if (value.indexOf('T') > 0) {
            if (value.endsWith("Z")) {
                value = value.substring(0, value.length() - 1) + "+0000";
            } else if (value.matches(".*[+-]\\d\\d:\\d\\d$")) {
                // For a value ending "+02:00", the last three characters ":00" are cut and the
                // last two "00" appended, giving "+0200".
                value = value.substring(0, value.length() - 3) + value.substring(value.length() - 2);
            }
        }
        for (String pattern : PATTERNS) {
            // A new formatter each time, as SimpleDateFormat keeps state between parses; Locale.US
            // keeps the day and month names English.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // parse with a ParsePosition returns null instead of throwing; the index check rejects
            // a pattern that matched only the start of the string.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
