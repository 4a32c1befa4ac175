/*
 * Screen offering two ways to remove ads: a one-time purchase through BillingManager, and a
 * rewarded video that lengthens the ad-free window kept in AdFreeSettings. onCreate wires the
 * views and starts loading a rewarded ad. onResume rebuilds the purchased and enabled flags of the
 * shared AdFreeSettings.adFreeProduct from the billing manager's stored purchase and price, then
 * redraws both labels. A tap on the video button either shows a loaded ad or starts a load; the
 * loadingAd flag limits button and toast updates to loads the user is waiting on. An earned reward
 * is added, as days, to the no-ads interval, and the status text is refreshed.
 */
package com.evterel.imagesearch;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ads.AdError;
import ads.AdRequest;
import ads.AdsInitializer;
import ads.FullScreenContentCallback;
import ads.LoadAdError;
import ads.OnUserEarnedRewardListener;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.evterel.imagesearch.support.BillingManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.core.AdFreeSettings;
import app.core.ProductInfo;
import app.core.TimeUtils;

import java.util.Date;

import ui.ActionBarActivity;

import rewarded.RewardItem;
import rewarded.RewardedAd;
import rewarded.RewardedAdLoadCallback;

public class RemoveAdActivity extends ActionBarActivity
{
    Button buyButton;
    Button watchVideoButton;
    TextView rewardStatusView;
    /**
     * Billing helper taken from BillingManager.getInstance in onCreate; it launches the purchase
     * flow and looks up stored purchases and prices.
     */
    BillingManager adManager;
    /**
     * Last purchase found for the ad-free product in onResume, or null when findPurchase found
     * none.
     */
    Purchase purchase = null;

    /**
     * True while a load started from the video button has not yet succeeded. The load callbacks
     * only change the button text or show toasts while it is set, so the preload from onCreate
     * stays silent.
     */
    boolean loadingAd = false;

    /**
     * Ad ready to show, or null when none is loaded, after a failed load, or after
     * fullScreenCallback.a has run.
     */
    private RewardedAd rewardedAd;
    private FirebaseAnalytics analytics;

    private void onBuyClicked(View view) {
        checkOwnership();
    }

    private void onWatchVideoClicked(View view) {
        showOrLoadRewardedAd();
    }

    /**
     * Receives the outcome of loadRewardedAd: a() gets a LoadAdError and drops any stored ad, b()
     * gets the new ad and stores it.
     */
    RewardedAdLoadCallback loadAdCallback = new RewardedAdLoadCallback() {
        @Override
        public void a(LoadAdError loadAdError) {
            rewardedAd = null;

            // Only a load the user is waiting on is reported. loadingAd stays set after a failure,
            // so a later successful load still switches the button to watch now.
            if (loadingAd) {
                watchVideoButton.setText(R.string.loading_failed);
                if (3 /* NO FILL */ == loadAdError.a()) {
                    Toast.makeText(RemoveAdActivity.this, "No ads to show at this time", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(RemoveAdActivity.this, "Unable to load ad", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void b(RewardedAd ad) {
            // The full-screen callback is attached before the ad is stored, so fullScreenCallback
            // can clear rewardedAd once this ad has been used.
            ad.b(fullScreenCallback);
            rewardedAd = ad;

            // Only a load the user asked for changes the button, and clearing loadingAd ends that
            // wait.
            if (loadingAd) {
                watchVideoButton.setText(R.string.watch_now);
                loadingAd = false;
            }
        }
    };

    /**
     * Requests a rewarded ad for the ad unit id in the string resource; nothing is returned, and
     * the result arrives later in loadAdCallback.
     */
    private void loadRewardedAd() {
        RewardedAd.a(this, getText(R.string.admob_adunit_reward_ad_free_for_week).toString(),
                new AdRequest.Builder().c(),
                loadAdCallback);
    }

    /**
     * With an ad loaded, the tap shows it at once with rewardCallback. Otherwise it starts a load
     * and sets loadingAd, so the callback updates the button when the load finishes.
     */
    private void showOrLoadRewardedAd() {
        if(rewardedAd != null) {
            rewardedAd.c(RemoveAdActivity.this, rewardCallback);
        }
        else {
            loadRewardedAd();
            watchVideoButton.setText(R.string.loading_video);
            loadingAd = true;
        }
    }

    /**
     * a() clears rewardedAd so the next tap takes the load path in showOrLoadRewardedAd; b() only
     * defers to the base class.
     */
    private FullScreenContentCallback fullScreenCallback =
            new FullScreenContentCallback() {
                @Override
                public void a() {
                    rewardedAd = null;
                }

                @Override
                public void b(AdError adError) {
                    super.b(adError);
                }
            };

    private OnUserEarnedRewardListener rewardCallback = new OnUserEarnedRewardListener() {
        @Override
        public void a(RewardItem rewardItem) {
            // The reward amount is counted as days and turned into seconds; for example 7 adds 7 ×
            // TimeUtils.secondsPerDay to noAdsIntervalSec.
            int days = rewardItem.a();

            // Handle the reward.
            AdFreeSettings.noAdsIntervalSec += TimeUtils.secondsPerDay * days;
            // The enlarged interval goes to updateNoAdsWindow before the label is redrawn from
            // noAdsMinDateSec + noAdsIntervalSec, so the new end time shows at once.
            AdFreeSettings.updateNoAdsWindow(getApplicationContext());
            updateRewardStatus();

            Bundle bundle = new Bundle();
            bundle.putString("feature_name", "REWARD_VIDEO_AD_FREE");
            analytics.logEvent("use_feature", bundle);
        }
    };

    /**
     * Does nothing once the product is marked purchased. Otherwise the value read from the flow's
     * result decides the outcome: 0 needs no action, 7 is treated as already owned (the product is
     * marked purchased and the button relabelled), and any other value is ignored.
     */
    private void checkOwnership()
    {
        ProductInfo info = AdFreeSettings.adFreeProduct;
        if(info.purchased)
        {
            return;
        }

        int statusCode = adManager.launchPurchaseFlow(this, info.productId).a();
        if(0 == statusCode)
        {
            // Do nothing
        }
        else if(7 == statusCode)
        {
            Toast.makeText(this, "You already own this item", Toast.LENGTH_SHORT).show();

            // Remembers state
            if(!info.purchased)
            {
                info.purchased = true;
                updateBuyButton();
            }
        }
    }

    /**
     * Picks the label from the flags set in onResume. Purchased shows the active label; enabled
     * without purchased shows pending; neither shows priceText inside the buy_for_amount format.
     */
    private void updateBuyButton()
    {
        ProductInfo info = AdFreeSettings.adFreeProduct;
        if(!info.purchased)
        {
            if(!info.enabled)
            {
                String text = getString(R.string.buy_for_amount, info.priceText);
                buyButton.setText(text);
            }
            else
            {
                buyButton.setText(R.string.purchase_pending);
            }
        }
        else
        {
            buyButton.setText(R.string.purchase_active);
        }
    }

    /**
     * Shows Not active once the window has expired. Otherwise the end is noAdsMinDateSec +
     * noAdsIntervalSec in epoch seconds, times 1000 for Date; for example a start of 1,000,000 and
     * an interval of 604,800 give 1,604,800 s, or 1,604,800,000 ms.
     */
    private void updateRewardStatus()
    {
        if(AdFreeSettings.isNoAdsWindowExpired())
        {
            rewardStatusView.setText("Not active");
        }
        else
        {
            long endTimeInSeconds = AdFreeSettings.noAdsMinDateSec + AdFreeSettings.noAdsIntervalSec;
            String dateText = DateFormat.format("dd-MMM-yyyy HH:mm", new Date(endTimeInSeconds * 1000)).toString();
            String text = "No ads till " + dateText;
            rewardStatusView.setText(text);
        }
    }

    /**
     * Gives the base activity a text-only action bar titled with the remove_ads string.
     */
    @Override
    protected View createActionBarView(ViewGroup parent)
    {
        View layout = getLayoutInflater().inflate(R.layout.include_action_bar_text, parent, false);
        TextView titleView = layout.findViewById(R.id.action_bar_title);
        titleView.setText(R.string.remove_ads);
        return layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ad);

        buyButton = findViewById(R.id.buyAdFreeButton);
        watchVideoButton = findViewById(R.id.watchRewardVideo);
        rewardStatusView = findViewById(R.id.rewardVideoStatus);
        adManager = BillingManager.getInstance(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        // The ad library is set up with the application context before the first load request.
        // loadingAd is still false, so this preload leaves the button text alone.
        AdsInitializer.a(getApplicationContext());
        loadRewardedAd();

        buyButton.setOnClickListener(view -> onBuyClicked(view));
        watchVideoButton.setOnClickListener(view -> onWatchVideoClicked(view));

        watchVideoButton.setText(R.string.watch_video);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ProductInfo info = AdFreeSettings.adFreeProduct;

        // Reset state
        info.purchased = false;
        info.enabled = false;

        // With no stored purchase, both flags stay false after the reset above and the buy price
        // is shown. When b() returns 1 the product counts as purchased; any other value marks it
        // pending.
        purchase = adManager.findPurchase(info.productId);
        if(purchase != null)
        {
            // Purchase can have more states
            // Memorize the state here
            if(purchase.b() == 1)
            {
                info.purchased = true;
            }
            else
            {
                // Pending until it is approved
                info.enabled = true;
            }
        }

        // priceText is only replaced when details are found; otherwise the earlier text is kept.
        SkuDetails skuDetails = adManager.getSkuDetails(info.productId);
        if(skuDetails != null)
        {
            info.priceText = skuDetails.b();
        }

        // Both labels are redrawn only after the flags and the price are settled.
        updateRewardStatus();
        updateBuyButton();
    }
}
