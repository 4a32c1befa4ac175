package app.core;

public final class TimeUtils {
    public static final long secondsPerDay = 24L * 60 * 60;

    /** How long a downloaded category tree stays fresh, in seconds. */
    public static final long REFRESH_PERIOD = 7 * secondsPerDay;

    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
