package app.core;

import android.content.Context;

import app.settings.SharedPrefs;

/**
 * General ads show neither while the ad-free product is purchased nor inside the no-ads window,
 * which runs from noAdsMinDateSec for noAdsIntervalSec seconds and which rewards widen.
 */
public final class AdFreeSettings {
    private static final String PREFS_NAME = "AdFreeSettings";
    private static final String KEY_MIN_DATE = "noAdsMinDateSec";
    private static final String KEY_INTERVAL = "noAdsIntervalSec";

    public static final ProductInfo adFreeProduct = new ProductInfo("remove_ads", "...");

    /**
     * Starting at now with a zero interval means the window counts as expired until it is loaded.
     */
    public static long noAdsMinDateSec = TimeUtils.nowSeconds();
    public static long noAdsIntervalSec = 0;

    /** Stores the window. */
    public static void updateNoAdsWindow(Context context) {
        SharedPrefs prefs = new SharedPrefs(context, PREFS_NAME);
        // Stores the current static fields, so call it after changing them.
        prefs.put(KEY_MIN_DATE, noAdsMinDateSec);
        prefs.put(KEY_INTERVAL, noAdsIntervalSec);
    }

    /**
     * Reads the stored window back. An expired one restarts empty at now, so that a reward counts
     * from now.
     */
    public static void refreshNoAdsWindow(Context context) {
        SharedPrefs prefs = new SharedPrefs(context, PREFS_NAME);
        noAdsMinDateSec = prefs.get(KEY_MIN_DATE, 0L);
        noAdsIntervalSec = prefs.get(KEY_INTERVAL, 0L);
        // With nothing stored both values read 0, which counts as expired.
        if (isNoAdsWindowExpired()) {
            noAdsMinDateSec = TimeUtils.nowSeconds();
            noAdsIntervalSec = 0;
        }
    }

    public static boolean isNoAdsWindowExpired() {
        // The window ends exactly at min date plus interval; that second already counts as
        // expired.
        return TimeUtils.nowSeconds() >= noAdsMinDateSec + noAdsIntervalSec;
    }

    public static boolean shouldShowGeneralAds() {
        return !adFreeProduct.purchased && isNoAdsWindowExpired();
    }
}
