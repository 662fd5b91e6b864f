/*
 * Call init first, which builds the client with onPurchasesUpdated as its listener, then
 * setCallback and setOrderId before purchase. Each purchase opens a connection and launches the
 * billing flow once setup succeeds. Setup or launch failures go to onFail at once, and finished
 * purchases arrive later through the listener. release ends the connection only if init has built
 * a client.
 */
package game.sdk.core.common.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/** Buys one product through Play Billing; the order id goes along as the obfuscated account id. */
public class BillingHelper {
    private Activity activity;
    private BillingClient client;
    private BillingCallback callback;
    private String orderId;

    public void init(Activity activity) {
        this.activity = activity;
        client = BillingClient.newBuilder(activity).setListener(this::onPurchasesUpdated).build();
    }

    public void setCallback(BillingCallback callback) {
        this.callback = callback;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /** subscribe "1" buys a subscription, anything else an in-app product. */
    public void purchase(String productId, String subscribe) {
        // For example, "1" gives SUBS, while "0" or null gives INAPP.
        String type = "1".equals(subscribe) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        client.startConnection(setup -> {
            BillingResult result = setup;
            if (setup.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                        .setSku(productId).setType(type).setObfuscatedAccountId(orderId).build());
            }
            // If setup failed, result still holds the setup result, so onFail gets the setup's own
            // code and message.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                callback.onFail(result.getResponseCode(), result.getDebugMessage());
            }
        });
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Only the first purchase of an update is forwarded. A null or empty list goes to onFail
        // even when the code is OK, with the OK code as the fail code.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null
                && !purchases.isEmpty()) {
            callback.onResultSuccessData(purchases.get(0));
        } else {
            callback.onFail(result.getResponseCode(), result.getDebugMessage());
        }
    }

    public void release() {
        if (client != null) {
            client.endConnection();
        }
    }
}
