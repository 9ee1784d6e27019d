/*
 * Turns millisecond positions and second durations into clock strings, and byte counts into
 * localized size text or ProgressBar values. formatTime converts to whole seconds and then uses
 * formatDuration.
 */
package cloud.torviria.elgamiditahfid;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback positions, durations and download sizes for display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatTime(int milliseconds) {
        // Negative positions are clamped to zero and any part below a whole second is dropped, so
        // -5 gives "0:00" and 61999 gives "1:01".
        return formatDuration(Math.max(0, milliseconds) / 1000);
    }

    /**
     * A duration in seconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        // For example, 3725 seconds gives hours 1, minutes 2 and seconds 5, so "1:02:05", while
        // 125 seconds gives "2:05".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * Fills a pattern such as "Downloading %1$s of %2$s" with the two sizes.
     */
    public static String formatBytes(Context context, long current, long total, String pattern) {
        // Unlike the time formats, this uses the default locale, and formatShortFileSize chooses
        // the unit, such as KB or MB.
        return String.format(pattern, Formatter.formatShortFileSize(context, current), Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills a pattern such as "Downloading %1$s" with the size.
     */
    public static String formatBytes(Context context, long current, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(context, current));
    }

    /**
     * A byte count in kilobytes, which fits a ProgressBar's int range for any episode.
     */
    public static int bytesToProgress(long bytes) {
        // Integer division rounds down, so 1023 bytes gives 0; the int cast wraps only beyond
        // about 2 TiB.
        return (int) (bytes / 1024);
    }
}
