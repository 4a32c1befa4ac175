// Stand-in for the mobile ads SDK (not available here): the outcome of a rewarded ad load.
package rewarded;

import ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    /** The load failed. */
    public void a(LoadAdError loadAdError) {
    }

    /** The ad loaded. */
    public void b(RewardedAd ad) {
    }
}
