/*
 * Brings the shared ad-free product settings in line with the billing client. After making sure
 * the connection is usable, it passes each owned purchase to BillingManager, sets the product's
 * purchased and enabled flags from any purchase listing its product id, and copies the price text
 * from cached SKU details. It reads BillingManager's package-private state and skuDetailsById
 * fields directly.
 */
package com.evterel.imagesearch.support;

import app.core.AdFreeSettings;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Collection;
import java.util.List;

public class PurchaseSync {

    public static void syncPurchases(BillingManager billingManager) {


        // Returns without touching the settings when the connection is still not usable after
        // ensureConnected's wait.
        if (!billingManager.state.isUsable()) {
            if (!billingManager.ensureConnected())
                return;
        }
        List<Purchase> purchases = billingManager.queryPurchases();
        if (purchases != null) {
            for (Purchase purchase : purchases) {

                billingManager.processPurchase(purchase);

                List<String> has_skus = purchase.e();
                for (String has : has_skus) {
                    if (has.equalsIgnoreCase(AdFreeSettings.adFreeProduct.productId)) {
                        // The two flags are always opposite: b() returning 1 gives purchased true
                        // and enabled false, any other value the reverse.
                        AdFreeSettings.adFreeProduct.purchased = purchase.b() == 1;
                        AdFreeSettings.adFreeProduct.enabled = purchase.b() != 1;
                        break;
                    }
                }
            }
        }

        // The map is filled only by a completed SKU query, so before one finishes this loop finds
        // nothing and priceText keeps its old value; unlike the purchase loop, this match is
        // case-sensitive.
        Collection<SkuDetails> skuDetailsList = billingManager.skuDetailsById.values();
        for (SkuDetails skuDetails: skuDetailsList) {
            if (skuDetails.c().equals(AdFreeSettings.adFreeProduct.productId))  {
                AdFreeSettings.adFreeProduct.priceText = skuDetails.b();
            }
        }
    }

}
