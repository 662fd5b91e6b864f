package game.sdk.core.common.billing;

import com.android.billingclient.api.Purchase;

import game.sdk.core.common.payment.PurchaseInfo;

/** Results of BillingHelper and PayClient, always on the main thread. */
public interface BillingCallback {
    void onFail(int code, String msg);

    void onFinish();

    void onSuccess(int code, String msg);

    void onResultOldSuccessData(PurchaseInfo purchase);

    void onResultSuccessData(Purchase purchase);
}
