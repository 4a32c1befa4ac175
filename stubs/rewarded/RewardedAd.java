// Stand-in for the mobile ads SDK (not available here): loads answer "no fill" unless a test's own
// call supplies an ad; showing a supplied ad grants its reward and dismisses it.
package rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ads.AdRequest;
import ads.FullScreenContentCallback;
import ads.LoadAdError;
import ads.OnUserEarnedRewardListener;

import java.util.ArrayDeque;
import java.util.Queue;

public class RewardedAd {
    private static final Queue<Integer> supplied = new ArrayDeque<>();

    private final int rewardAmount;
    private FullScreenContentCallback callback;

    private RewardedAd(int rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    /** A test's own call: the next load gets an ad whose reward is rewardAmount. */
    public static synchronized void supply(int rewardAmount) {
        supplied.add(rewardAmount);
    }

    /** Loads an ad; the callback is told on the main thread. */
    public static void a(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        Integer reward;
        synchronized (RewardedAd.class) {
            reward = supplied.poll();
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reward == null)
                loadCallback.a(new LoadAdError(3 /* no fill */));
            else
                loadCallback.b(new RewardedAd(reward));
        });
    }

    /** Sets the callback for the shown ad's events. */
    public void b(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows the ad: the user watches it to the end, earns the reward and closes it. */
    public void c(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // Rewards at once and ignores activity, while the SDK first shows the ad and rewards only
        // a finished view.
        rewardListener.a(new RewardItem(rewardAmount));
        if (callback != null)
            callback.a();
    }
}
