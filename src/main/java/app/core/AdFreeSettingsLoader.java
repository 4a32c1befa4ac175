package app.core;

import android.content.Context;

public final class AdFreeSettingsLoader {
    /** Loads the stored ad-free settings into AdFreeSettings. */
    public static void loadAdFreeSettings(Context context) {
        // Call before the first shouldShowGeneralAds().
        AdFreeSettings.refreshNoAdsWindow(context);
    }
}
