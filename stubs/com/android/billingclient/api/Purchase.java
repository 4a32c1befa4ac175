// Stand-in for Google Play Billing (not available here): a purchase the store holds.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String sku;
    private final int state;
    private final String token;
    private final boolean acknowledged;

    /** state: 1 purchased, 2 pending. */
    public Purchase(String sku, int state, String token) {
        this(sku, state, token, false);
    }

    public Purchase(String sku, int state, String token, boolean acknowledged) {
        this.sku = sku;
        this.state = state;
        this.token = token;
        this.acknowledged = acknowledged;
    }

    /** The purchase state. */
    public int b() {
        return state;
    }

    /** The purchase token. */
    public String c() {
        return token;
    }

    /** The purchased product ids. */
    public List<String> e() {
        return Collections.singletonList(sku);
    }

    /** Whether the purchase is acknowledged: only a test's own purchase can be. */
    public boolean f() {
        return acknowledged;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        /** The purchases. */
        public List<Purchase> a() {
            return purchases;
        }
    }
}
