// Stand-in for the ads SDK's debug-logging switch, which can't be had here: keeps the enablement.
package com.google.android.gms.internal.ads;

public final class zg0 {
    private static volatile boolean debugLoggingEnabled;

    /** Sets whether ad debug logging is enabled. */
    public static void h(boolean enabled) {
        debugLoggingEnabled = enabled;
    }

    public static boolean isDebugLoggingEnabled() {
        return debugLoggingEnabled;
    }
}
