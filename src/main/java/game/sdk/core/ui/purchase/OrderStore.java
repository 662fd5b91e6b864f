/*
 * Each change reads the whole stored array, edits it in memory and writes the whole array back.
 */
package game.sdk.core.ui.purchase;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaldenia.sdk.SPGameSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Play receipts not yet confirmed by the server, kept as a JSON array in SharedPreferences.
 */
public class OrderStore {

    private static final String KEY = "pending_orders";

    /**
     * The application is read when the store is created, so the SDK's application must already be
     * set by then.
     */
    private final Application app = SPGameSdk.GAME_SDK.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sp_orders", Context.MODE_PRIVATE);

    public JsonArray getPendingOrders() {
        // When nothing has been stored yet, the default gives an empty array.
        return JsonParser.parseString(prefs.getString(KEY, "[]")).getAsJsonArray();
    }

    public void saveOrder(Map<String, Object> order) {
        JsonObject obj = new Gson().toJsonTree(order).getAsJsonObject();
        // Each order is tagged with the current uid; a uid entry already in the map is replaced.
        obj.addProperty("uid", SPGameSdk.GAME_SDK.getTokenLogic().getUid(app));
        JsonArray orders = getPendingOrders();
        orders.add(obj);
        save(orders);
    }

    public void removeOrder(String flowOrderId) {
        JsonArray kept = new JsonArray();
        for (JsonElement e : getPendingOrders()) {
            JsonElement id = e.getAsJsonObject().get("flow_order_id");
            // Entries without flow_order_id are kept. Every entry whose id equals flowOrderId is
            // dropped, e.g. removing A from [A, B, A] leaves [B].
            if (id == null || !TextUtils.equals(flowOrderId, id.getAsString())) kept.add(e);
        }
        save(kept);
    }

    /** Reports the checkout to AppsFlyer. */
    public void trackPurchase(Context context, String goodsId) {
        Map<String, Object> values = new HashMap<>();
        values.put("af_content_id", goodsId);
        AppsFlyerLib.getInstance().trackEvent(context, "af_initiated_checkout", values);
    }

    private void save(JsonArray orders) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next getPendingOrders already sees the edit.
        prefs.edit().putString(KEY, orders.toString()).apply();
    }
}
