// Stand-in for the mobile ads SDK (not available here): its initialisation.
package ads;

import android.content.Context;

public final class AdsInitializer {
    /** Initialises the SDK; the stand-in has nothing to set up. */
    public static void a(Context context) {
    }
}
