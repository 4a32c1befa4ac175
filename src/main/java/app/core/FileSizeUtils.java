package app.core;

import java.util.Locale;

public final class FileSizeUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** A byte count as text, e.g. 512 as "512 B" and 1536 as "1.5 KB". */
    public static String formatFileSize(long size) {
        // Below 1024 the count is shown whole, with no decimal place.
        if (size < 1024) {
            return size + " " + UNITS[0];
        }
        double value = size;
        int unit = 0;
        // TB is the largest unit, so 1024 TB shows as "1024.0 TB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot in every locale.
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }
}
