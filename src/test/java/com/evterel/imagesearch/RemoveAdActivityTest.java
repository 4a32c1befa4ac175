package com.evterel.imagesearch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Pair;

import app.core.AdFreeSettings;
import app.core.ProductInfo;
import app.core.TimeUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.evterel.imagesearch.support.BillingManager;
import com.evterel.imagesearch.support.PurchaseSync;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;

import rewarded.RewardedAd;
import testsupport.AppStart;
import testsupport.LauncherMenu;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdActivityTest {
    private static final String PRODUCT = AdFreeSettings.adFreeProduct.productId;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ProductInfo info = AdFreeSettings.adFreeProduct;

    /**
     * Singletons and static settings outlive Robolectric's application: once the start's own
     * purchase sync is done, each test starts the app anew with an empty store.
     */
    @Before
    public void freshState() throws Exception {
        AppStart.awaitWorker();
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BillingClient.setPurchases();
        BillingClient.launchedFlows.clear();
        info.purchased = info.enabled = false;
        info.priceText = "...";
        AppStart.rerun();
    }

    @After
    public void emptyStore() {
        BillingClient.setPurchases();
    }

    /** The screen as the launcher's menu opens it. */
    private ActivityController<RemoveAdActivity> open() {
        Intent intent = LauncherMenu.choose(context.getString(R.string.remove_ads));
        assertEquals(RemoveAdActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RemoveAdActivity.class, intent).setup();
    }

    @Test
    public void buyShowsPriceAndLaunchedFlowLeavesItUnpaid() {
        RemoveAdActivity activity = open().get();
        assertEquals("Remove ads for $1.99", activity.buyButton.getText().toString());

        activity.buyButton.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList(PRODUCT), BillingClient.launchedFlows);
        assertFalse(info.purchased);
        assertEquals("Remove ads for $1.99", activity.buyButton.getText().toString());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void heldPurchaseShowsAfterResumeAsActiveOrPending() {
        ActivityController<RemoveAdActivity> controller = open();
        RemoveAdActivity activity = controller.get();
        BillingClient.setPurchases(new Purchase(PRODUCT, 1, "t1"));
        controller.pause().resume();
        assertEquals("Ad-free active", activity.buyButton.getText().toString());
        assertTrue(info.purchased);

        BillingClient.setPurchases(new Purchase(PRODUCT, 2, "t2"));
        controller.pause().resume();
        assertEquals("Purchase pending", activity.buyButton.getText().toString());
        assertFalse(info.purchased);
        assertTrue(info.enabled);
    }

    @Test
    public void watchVideoWithoutFillShowsFailure() {
        RemoveAdActivity activity = open().get();
        // The load started with the screen failed quietly.
        assertEquals(activity.getString(R.string.watch_video), activity.watchVideoButton.getText().toString());
        assertNull(ShadowToast.getLatestToast());

        activity.watchVideoButton.performClick();
        assertEquals(activity.getString(R.string.loading_video), activity.watchVideoButton.getText().toString());
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.loading_failed), activity.watchVideoButton.getText().toString());
        assertEquals("No ads to show at this time", ShadowToast.getTextOfLatestToast());
        assertEquals("Not active", activity.rewardStatusView.getText().toString());
        assertTrue(AdFreeSettings.shouldShowGeneralAds());
    }

    @Test
    public void aStoredWindowShowsAndARewardExtendsIt() throws Exception {
        long stored = TimeUtils.nowSeconds() + 2 * TimeUtils.secondsPerDay;
        AdFreeSettings.noAdsMinDateSec = TimeUtils.nowSeconds() - 3600;
        AdFreeSettings.noAdsIntervalSec = stored - AdFreeSettings.noAdsMinDateSec;
        AdFreeSettings.updateNoAdsWindow(context);
        // a new run of the app: the window is only in storage
        AdFreeSettings.noAdsMinDateSec = TimeUtils.nowSeconds();
        AdFreeSettings.noAdsIntervalSec = 0;
        AppStart.rerun();
        RewardedAd.supply(7);
        RemoveAdActivity activity = open().get();
        assertEquals("No ads till " + dayAndTime(stored), activity.rewardStatusView.getText().toString());
        long end = stored + 7 * TimeUtils.secondsPerDay;

        activity.watchVideoButton.performClick();
        assertEquals("No ads till " + dayAndTime(end), activity.rewardStatusView.getText().toString());
        assertFalse(AdFreeSettings.shouldShowGeneralAds());
        Pair<String, android.os.Bundle> event = last(FirebaseAnalytics.getInstance(context));
        assertEquals("use_feature", event.first);
        assertEquals("REWARD_VIDEO_AD_FREE", event.second.getString("feature_name"));

        AdFreeSettings.noAdsMinDateSec = AdFreeSettings.noAdsIntervalSec = 0;
        AdFreeSettings.refreshNoAdsWindow(context);
        assertEquals(end, AdFreeSettings.noAdsMinDateSec + AdFreeSettings.noAdsIntervalSec);

        // The shown ad is used up: the next tap loads a new one.
        activity.watchVideoButton.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.loading_failed), activity.watchVideoButton.getText().toString());
    }

    private static String dayAndTime(long seconds) {
        return DateFormat.format("dd-MMM-yyyy HH:mm", new Date(seconds * 1000)).toString();
    }

    private static Pair<String, android.os.Bundle> last(FirebaseAnalytics analytics) {
        return analytics.events.get(analytics.events.size() - 1);
    }

    @Test
    public void purchaseSyncCopiesStateAndPrice() {
        BillingClient.setPurchases(new Purchase(PRODUCT, 2, "t1"));
        BillingManager manager = BillingManager.getInstance(context);
        shadowOf(getMainLooper()).idle();

        PurchaseSync.syncPurchases(manager);
        assertFalse(info.purchased);
        assertTrue(info.enabled);
        assertEquals("$1.99", info.priceText);

        BillingClient.setPurchases(new Purchase(PRODUCT, 1, "t2"));
        PurchaseSync.syncPurchases(manager);
        assertTrue(info.purchased);
        assertFalse(info.enabled);
        assertFalse(AdFreeSettings.shouldShowGeneralAds());
    }
}
