// Stand-in for Google Play Billing (not available here): a store that offers the in-app products of
// stubs/store/products.json and holds no purchases unless a test's own call sets them; a purchase
// flow launches and completes nothing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import billing.BillingConnectionListener;
import billing.ConsumeParams;
import billing.PurchasesUpdatedListener;

import com.google.gson.Gson;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final List<SkuDetails> products = new ArrayList<>(offered());
    private static final List<Purchase> purchases = new ArrayList<>();
    /** The product ids of the purchase flows launched so far. */
    public static final List<String> launchedFlows = new ArrayList<>();

    /** The products listed in the store's data file. */
    private static List<SkuDetails> offered() {
        try (Reader in = new FileReader("stubs/store/products.json", StandardCharsets.UTF_8)) {
            return Arrays.asList(new Gson().fromJson(in, SkuDetails[].class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A test's own call: the purchases the store holds. */
    public static synchronized void setPurchases(Purchase... held) {
        purchases.clear();
        purchases.addAll(Arrays.asList(held));
    }

    public static Builder c(Context context) {
        return new Builder();
    }

    public static class Builder {
        /** Enables pending purchases. */
        public Builder b() {
            return this;
        }

        /** Sets the listener of purchase flows; no flow completes here, so it is never told. */
        public Builder c(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient a() {
            return new BillingClient();
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** Connects to the store, which is in this process: the listener is told at once. */
    public void f(BillingConnectionListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /** Queries the offered products among the params' ids; the listener is told on the main thread. */
    public void e(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails details : products)
                if ("inapp".equals(params.type) && params.skus.contains(details.c()))
                    found.add(details);
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /** Queries the held purchases of a product type. */
    public Purchase.PurchasesResult d(String type) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult("inapp".equals(type) ? new ArrayList<>(purchases) : new ArrayList<>());
        }
    }

    /** Consumes a held purchase, which the store then no longer holds; the listener is told on the main thread. */
    public void a(ConsumeParams params, ConsumeResponseListener listener) {
        boolean removed;
        synchronized (BillingClient.class) {
            removed = purchases.removeIf(p -> p.c().equals(params.purchaseToken));
        }
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> listener.onConsumeResponse(new BillingResult(code)));
    }

    /** Launches the purchase flow of an offered product that is not held; the flow completes nothing. */
    public BillingResult b(Activity activity, BillingFlowParams params) {
        synchronized (BillingClient.class) {
            if (params.skuDetails == null || !products.contains(params.skuDetails))
                return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
            for (Purchase purchase : purchases)
                if (purchase.e().contains(params.skuDetails.c()))
                    return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            launchedFlows.add(params.skuDetails.c());
        }
        return new BillingResult(BillingResponseCode.OK);
    }
}
