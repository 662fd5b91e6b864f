/*
 * Set productId, subscribe, orderId and key, then call startPurchase. It binds the Play billing
 * service, and once the service is connected its buy intent is launched with REQUEST_CODE. The
 * host activity must pass its activity results to handleActivityResult, which checks the purchase
 * data against its signature before calling onResultOldSuccessData. Every failure goes through
 * fail, and release drops pending failures and unbinds.
 */
package game.sdk.core.common.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import game.sdk.core.common.billing.BillingCallback;

/** The older in-app billing flow: bind the billing service, start its buy intent, check the signed result. */
public class PayClient {
    public static final int REQUEST_CODE = 10001;
    /**
     * These are codes the flow uses for failures it detects itself; codes read from the service or
     * the result intent are passed on unchanged.
     */
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ERROR = 6;

    private final Activity activity;
    private final BillingCallback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This is set from bindService's result, so release unbinds only a bound service, and only
     * once.
     */
    private volatile boolean bound;
    private String orderId;
    private String subscribe;
    private String productId;
    private String key;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
            try {
                // The call uses API version 3 and sends orderId as the developer payload;
                // subscribe "1" selects subs and anything else inapp.
                Bundle buy = service == null ? null : service.getBuyIntent(3, activity.getPackageName(), productId,
                        "1".equals(subscribe) ? "subs" : "inapp", orderId);
                PendingIntent intent = buy == null ? null : buy.getParcelable("BUY_INTENT");
                if (intent == null) {
                    // With no bundle the service counts as unavailable (3). With a bundle but no
                    // intent, the bundle's RESPONSE_CODE is passed on, defaulting to 6.
                    fail(buy == null ? BILLING_UNAVAILABLE : buy.getInt("RESPONSE_CODE", ERROR), "No buy intent");
                    return;
                }
                activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
            } catch (Exception e) {
                fail(ERROR, e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public PayClient(Activity activity, BillingCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void startPurchase() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // The purchase goes on in onServiceConnected. A false result is reported right away.
        bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            fail(BILLING_UNAVAILABLE, "Billing service unavailable");
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // With no data intent the code is 1; data without a RESPONSE_CODE counts as 0, which is
        // success.
        int code = data == null ? USER_CANCELED : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || code != 0) {
            // For example, RESULT_CANCELED with code 0 is reported as 1, and RESULT_OK with code 7
            // as 7.
            fail(code != 0 ? code : USER_CANCELED, "Purchase canceled");
            return;
        }
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        PurchaseInfo info = null;
        try {
            // An exception from verification or from JSON parsing leaves info null, so a bad
            // signature and malformed data both end as ERROR.
            info = verify(json, signature) ? new PurchaseInfo(json, signature) : null;
        } catch (Exception ignored) {
        }
        if (info == null) {
            fail(ERROR, "Purchase data not verified");
        } else {
            // This call is direct, not posted like fail, so it runs on whatever thread calls
            // handleActivityResult.
            callback.onResultOldSuccessData(info);
        }
    }

    private boolean verify(String data, String signature) throws Exception {
        // key must be a Base64, X.509-encoded RSA public key. The Base64 signature is checked with
        // SHA1withRSA over the UTF-8 bytes of the JSON.
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(publicKey);
        verifier.update(data.getBytes("UTF-8"));
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }

    private void fail(int code, String msg) {
        // onFail always runs on the main thread, after the current call returns; release cancels
        // any post that has not run yet.
        main.post(() -> callback.onFail(code, msg));
    }

    public void release() {
        main.removeCallbacksAndMessages(null);
        if (bound) {
            bound = false;
            activity.unbindService(connection);
        }
    }
}
