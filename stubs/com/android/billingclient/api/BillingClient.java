// Stand-in for Google Play Billing's BillingClient (the billing service is not rebuilt). It answers unpaid:
// every purchase ends as USER_CANCELED through the PurchasesUpdatedListener, unless a test calls setPaying(true).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingClient {
    private static volatile boolean paying;
    private static final AtomicInteger orders = new AtomicInteger();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test switch: true makes each launched purchase succeed with one Purchase. */
    public static void setPaying(boolean paying) {
        BillingClient.paying = paying;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Reports OK without connecting, whereas the real client binds to the Play service and can
     * fail.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /**
     * Unlike Play Billing, shows no purchase screen: posts USER_CANCELED with null purchases
     * unless setPaying(true) was called, else one Purchase built here.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean paid = paying;
        main.post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                return;
            }
            try {
                JSONObject json = new JSONObject().put("orderId", "GPA." + orders.incrementAndGet())
                        .put("productId", params.sku).put("purchaseToken", UUID.randomUUID().toString())
                        .put("developerPayload", params.accountId);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                        Collections.singletonList(new Purchase(json.toString(), "")));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void endConnection() {
        main.removeCallbacksAndMessages(null);
    }
}
