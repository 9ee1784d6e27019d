/*
 * Parses feed date text by trying fixed US-locale patterns in order and returning the first strict
 * match, or null when none reads it.
 */
package cloud.torviria.elgamiditahfid;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 dates, as an RSS pubDate gives them.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm Z",
    };

    private DateParser() {
    }

    /**
     * @return the date, or null for a date none of the patterns reads
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // Order matters: the numeric offset form is tried before the zone-name form, so "+0000" is
        // read by the first pattern.
        for (String pattern : PATTERNS) {
            try {
                // A new format is made for each pattern and each call, because SimpleDateFormat
                // keeps parse state and is not thread-safe. Locale.US keeps English day and month
                // names readable on any device.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // With leniency off, an out-of-range field such as day 32 fails instead of rolling
                // into the next month.
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException | IllegalArgumentException e) {
                // Try the next pattern.
            }
        }
        return null;
    }
}
