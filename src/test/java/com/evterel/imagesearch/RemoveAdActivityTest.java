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
import com.android.billingclient.api.SkuDetails;
import com.evterel.imagesearch.support.BillingManager;
import com.evterel.imagesearch.support.PurchaseSync;
import com.google.firebase.analytics.FirebaseAnalytics;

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
import testsupport.LauncherMenu;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdActivityTest {
    private static final String PRODUCT = AdFreeSettings.adFreeProduct.productId;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ProductInfo info = AdFreeSettings.adFreeProduct;

    /** Singletons and static settings outlive Robolectric's application: start each test anew. */
    @Before
    public void freshState() throws Exception {
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BillingClient.setProducts(new SkuDetails(PRODUCT, "$1.99"));
        BillingClient.setPurchases();
        BillingClient.launchedFlows.clear();
        info.purchased = info.enabled = false;
        info.priceText = "...";
        AdFreeSettings.refreshNoAdsWindow(context);
    }

    /** Billing answers on the main thread, so the price shows when the user comes back to the screen. */
    private ActivityController<RemoveAdActivity> open() {
        Intent intent = LauncherMenu.choose(context.getString(R.string.remove_ads));
        assertEquals(RemoveAdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RemoveAdActivity> controller = Robolectric.buildActivity(RemoveAdActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller.pause().resume();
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
    public void rewardExtendsAndStoresTheNoAdsWindow() {
        RewardedAd.supply(7);
        RemoveAdActivity activity = open().get();
        long end = AdFreeSettings.noAdsMinDateSec + 7 * TimeUtils.secondsPerDay;

        activity.watchVideoButton.performClick();
        String till = DateFormat.format("dd-MMM-yyyy HH:mm", new Date(end * 1000)).toString();
        assertEquals("No ads till " + till, activity.rewardStatusView.getText().toString());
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
