// Stand-in for Google Play Billing's BillingClientStateListener: the end of startConnection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
}
