package game.sdk.core.common.payment;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase of the older in-app billing flow, read from its purchase data JSON. */
public class PurchaseInfo {
    private final JSONObject data;

    public PurchaseInfo(String purchaseData, String signature) throws JSONException {
        data = new JSONObject(purchaseData);
    }

    public String getOrderId() {
        return data.optString("orderId");
    }

    public String getDeveloperPayload() {
        return data.optString("developerPayload");
    }

    public String getToken() {
        return data.optString("purchaseToken");
    }

    public String getSku() {
        return data.optString("productId");
    }
}
