/*
 * Turns milliseconds, seconds and byte counts into display text and ProgressBar values. Times are
 * always formatted with Locale.US digits, while byte sizes use the platform Formatter for the
 * given Context.
 */
package cloud.torviria.nqbnchdy;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play positions, durations and download sizes.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** A position or duration in ms as "m:ss", or "h:mm:ss" from one hour on; "0:00" if <= 0. */
    public static String formatMillis(int ms) {
        if (ms <= 0) {
            return "0:00";
        }
        // Integer division drops the remainder, so 999 ms shows "0:00" and 61,500 ms shows "1:01".
        return formatSeconds(ms / 1000);
    }

    /** A duration in seconds as "m:ss", or "h:mm:ss" from one hour on; "0:00" if <= 0. */
    public static String formatSeconds(int seconds) {
        if (seconds <= 0) {
            return "0:00";
        }
        // For 3725 s: hours = 1, minutes = 62 % 60 = 2, secs = 5, giving "1:02:05".
        final int hours = seconds / 3600;
        final int minutes = (seconds / 60) % 60;
        final int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** fmt takes the current and the total size, e.g. "Downloading %1$s of %2$s". */
    public static String formatBytesProgress(Context context, long current, long total, String fmt) {
        // The format uses the default locale, unlike the time methods.
        return String.format(fmt, Formatter.formatShortFileSize(context, current),
                Formatter.formatShortFileSize(context, total));
    }

    /** fmt takes one size, e.g. "Downloading %1$s". */
    public static String formatBytes(Context context, long bytes, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, bytes));
    }

    /** Byte counts in KiB, small enough for a ProgressBar's int values. */
    public static int toProgressValue(long bytes) {
        // Truncates, so 1536 bytes gives 1; an int of KiB covers up to about 2 TiB.
        return (int) (bytes / 1024);
    }
}
