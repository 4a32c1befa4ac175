// Stand-in for Google Play Billing (not available here): a purchase the store holds.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String sku;
    private final int state;
    private final String token;

    /** state: 1 purchased, 2 pending. */
    public Purchase(String sku, int state, String token) {
        this.sku = sku;
        this.state = state;
        this.token = token;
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

    /** Whether the purchase is acknowledged; nothing acknowledges purchases in the stand-in. */
    public boolean f() {
        return false;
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
