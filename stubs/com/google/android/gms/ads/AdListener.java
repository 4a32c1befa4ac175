// Stand-in for the mobile ads SDK (not available here): told how a banner's load ended.
package com.google.android.gms.ads;

import ads.LoadAdError;

public abstract class AdListener {
    /** The banner failed to load. */
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    /** The banner loaded an ad. */
    public void onAdLoaded() {
    }
}
