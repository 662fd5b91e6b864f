package internal.sdk.core;

import android.content.Context;

public class PurchasingLogic {
    /**
     * Keeps the key that the order's purchase data is signed with.
     */
    public void saveGooglePayKey(Context context, String key) {
        context.getSharedPreferences("sp_token", Context.MODE_PRIVATE).edit().putString("google_pay_key", key).apply();
    }
}
