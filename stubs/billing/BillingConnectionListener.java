// Stand-in for Google Play Billing (not available here): told how the connection to the store goes.
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingConnectionListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
