/*
 * Wraps a Play Billing client as one shared instance that connects as soon as it is created, then
 * queries details for the single ad-free product id and caches them by SKU. A ConnectionState
 * field tracks progress through connecting, querying and query-completed, and the client's
 * callbacks move it forward or back to DISCONNECTED. Purchases from the client's listener, and
 * those passed to processPurchase, go to handlePurchase, which may consume them. ensureConnected
 * lets callers block up to ten seconds for the first setup result.
 */
package com.evterel.imagesearch.support;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.core.AdFreeSettings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import billing.BillingConnectionListener;
import billing.ConsumeParams;
import billing.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BillingManager {

    private static BillingManager instance;

    /**
     * The first call's context builds the client; later calls ignore their context and return the
     * same instance.
     */
    public static synchronized BillingManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(context);
                }
            }
        }
        return instance;
    }

    private BillingClient billingClient;
    /**
     * Last list from a successful SKU query, kept as returned; lookups go through skuDetailsById
     * instead.
     */
    List<SkuDetails> skuDetailsList;
    /**
     * Keyed by each entry's c() value, cleared and refilled on every OK query response, and read
     * directly by PurchaseSync.
     */
    final Map<String, SkuDetails> skuDetailsById = new HashMap<>();
    ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Created with a count of one, so it opens on the first setup success or disconnect; once
     * open, every later await returns at once.
     */
    private final CountDownLatch connectedLatch = new CountDownLatch(1);

    // Enum to track billing client connection state
    enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        QUERYING,
        QUERY_COMPLETED;

        /**
         * Every state from CONNECTED onward counts as usable, including a query still in flight.
         */
        public boolean isUsable() {
            return this != DISCONNECTED && this != CONNECTING;
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * client is built with it.
     */
    PurchasesUpdatedListener purchasesListener = (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);

    private BillingManager(Context context) {
        this.billingClient = BillingClient.c(context).b().c(purchasesListener).a();
        connect();
    }

    /**
     * Only the ad-free product id is requested, as an in-app type; the answer arrives later in
     * onSkuDetailsResponse.
     */
    private void querySkuDetails() {
        List<String> idList = new ArrayList<>();
        idList.add(AdFreeSettings.adFreeProduct.productId);
        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.c();
        skuDetailsParams.b(idList).c("inapp");
        billingClient.e(skuDetailsParams.a(),  (responseCode, skuDetailsList) -> onSkuDetailsResponse(responseCode, skuDetailsList));
        state = ConnectionState.QUERYING;
    }

    private void handlePurchase(Purchase purchase) {
        // Consumes only when b() returns 1 and f() is false, passing c() as the consume token.
        if (purchase.b() == 1 && !purchase.f()) {
            ConsumeParams consumeParams = ConsumeParams.b().b(purchase.c()).a();
            billingClient.a(consumeParams, responseCode -> onConsume(responseCode));
        }
    }

    private void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
        ConnectionState newState;
        // OK caches the details and marks QUERY_COMPLETED; SERVICE_DISCONNECTED drops to
        // DISCONNECTED so connect() starts over; any other code goes back to CONNECTED, from which
        // connect() re-queries without reconnecting.
        if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
            newState = ConnectionState.QUERY_COMPLETED;
            this.skuDetailsList = skuDetailsList;
            Log.d("play_billing","got sku");
            skuDetailsById.clear();
            for (SkuDetails sk : this.skuDetailsList) {
                skuDetailsById.put(sk.c(), sk);
            }
        }
        else if (billingResult.a() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            newState = ConnectionState.DISCONNECTED;
        }
        else {
            newState = ConnectionState.CONNECTED;
        }
        state = newState;
    }

    private static void onConsume(BillingResult billingResult) {

    }

    private void onPurchasesUpdated(BillingResult billingResult,
                                    List purchases) {
        // Only an OK result with a non-null list is handled; each element is cast to Purchase and
        // sent through processPurchase.
        if (billingResult.a() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Object p : purchases) {
                Purchase purchase = (Purchase) p;
                processPurchase(purchase);
            }
        } else {
            billingResult.a();
        }
    }



    /**
     * Re-queries when CONNECTED, starts a new connection only from DISCONNECTED, and does nothing
     * while connecting, querying or after a completed query.
     */
    private void connect() {
        if (state == ConnectionState.CONNECTED) {
            querySkuDetails();
            return;
        } else if (state != ConnectionState.DISCONNECTED) {
            return;
        }
        state = ConnectionState.CONNECTING;
        billingClient.f(new BillingConnectionListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A non-OK setup result changes neither state nor latch, so state stays CONNECTING
                // and ensureConnected waits out its full timeout.
                if (billingResult.a() ==  BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                    // Counting down after the query starts means a released waiter sees QUERYING,
                    // which isUsable accepts.
                    connectedLatch.countDown();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Update state and countdown latch
                state = ConnectionState.DISCONNECTED;
                connectedLatch.countDown();
            }
        });
    }

    /**
     * Runs a fresh purchase query and matches sku case-insensitively against each purchase's e()
     * list; returns the first hit, or null when the query gives null or nothing matches.
     */
    public Purchase findPurchase(String sku) {

        List<Purchase> purchases = queryPurchases();
        if (purchases == null) return null;

        for (Purchase purchase : purchases) {
            List<String> has_skus = purchase.e();
            for (String has: has_skus) {
                if (sku.equalsIgnoreCase(has))
                    return purchase;
            }
        }

        return null;
    }


    /**
     * Cached details are returned only after a completed query; otherwise connect() is nudged and
     * null comes back, even while a query is under way.
     */
    public SkuDetails getSkuDetails(String sku) {
        if (state == ConnectionState.QUERY_COMPLETED) {
            return skuDetailsById.get(sku);
        }
        else {
            connect();
            return null;
        }
    }

    /**
     * Asks the client for in-app purchases on every call; nothing is cached here.
     */
    public List<Purchase> queryPurchases() {
        return billingClient.d("inapp").a();
    }

    public BillingResult launchPurchaseFlow(Activity activity, String sku) {
        try {
            // The SKU comes from getSkuDetails, so it must already be cached by a completed query;
            // any exception is rethrown unchecked with only its message.
            BillingFlowParams params = BillingFlowParams.b().b(getSkuDetails(sku)).a();
            return billingClient.b(activity, params);
        } catch (Exception e2) {
            throw new RuntimeException(e2.getMessage());
        }
    }

    public void processPurchase(Purchase purchase) {
        handlePurchase(purchase);
    }

    /**
     * Starts a connection if disconnected, then waits at most ten seconds; an interrupt is printed
     * and ends the wait early. The answer comes from the state after the wait, not from whether
     * the latch opened.
     */
    public boolean ensureConnected() {
        if (state == ConnectionState.DISCONNECTED) { connect(); }
        try {
            connectedLatch.await(10, TimeUnit.SECONDS);
        }  catch (InterruptedException e) {
            e.printStackTrace();
        }
        return state.isUsable();
    }

}
