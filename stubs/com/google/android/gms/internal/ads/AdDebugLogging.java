// Stand-in for the ads SDK's debug-logging switch, which can't be had here: keeps the enablement.
package com.google.android.gms.internal.ads;

public final class AdDebugLogging {
    private static volatile boolean debugLoggingEnabled;

    /** Sets whether ad debug logging is enabled. */
    public static void setEnabled(boolean enabled) {
        debugLoggingEnabled = enabled;
    }

    public static boolean isEnabled() {
        return debugLoggingEnabled;
    }
}
