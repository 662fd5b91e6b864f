/*
 * Drives the payment flow. PUYment on the game starts PurchasingActivity, which first shows a
 * loading dialog and places the order with the local server. The purchase then either ends with a
 * RecPUYResult code to the game, or moves on to a purchasing dialog, a third-party web page or a
 * billing client. BillingClient here answers cancelled unless setPaying(true) is called; the
 * server's receipt check, pay type and billing mode can be switched, and the @After method sets
 * all of them back. Result 1 is awaited where a purchase goes through, and 3 where it ends without
 * one.
 */
package com.zaldenia.sdk.model.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norronia.stk.AppTestBase;
import com.norronia.stk.HmlDkmMainActivity;
import com.zaldenia.sdk.R;
import com.zaldenia.sdk.SPGameSdk;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeMap;

import game.sdk.core.common.payment.PayClient;
import game.sdk.core.common.util.BeanMapUtil;
import game.sdk.core.ui.dialog.LoadingDialog;
import game.sdk.core.ui.purchase.OrderStore;
import game.sdk.core.ui.purchase.PurchasingDialog;
import game.sdk.core.ui.purchase.ThirdPartyPayFragment;

public class PurchasingActivityTest extends AppTestBase {
    private static final String GEMS = "{\"orderId\":\"o1\",\"productId\":\"gem1\",\"productName\":\"Gems\",\"productDesc\":\"d\","
            + "\"serverId\":\"s1\",\"serverName\":\"S1\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLv\":5,\"price\":1.99,\"exStr\":\"x\"}";
    /**
     * Set by login and used by buy.
     */
    private HmlDkmMainActivity game;

    @After
    public void unpaid() {
        BillingClient.setPaying(false);
        server.setReceiptsPass(false);
        server.setPayType(2);
        server.setBillingMode("1");
    }

    private void login() throws Exception {
        game = startGame();
        game.loginSTK();
        awaitOutput("RecLoginMsg");
    }

    /** The game's PUYment; Android starts the purchase screen it asks for, which shows the loading dialog first. */
    private ActivityController<PurchasingActivity> buy(String json) throws Exception {
        // Clears the output first, so the RecPUYResult awaited after each buy comes from this
        // purchase.
        output.reset();
        game.PUYment(json);
        // Builds the started screen only as far as create and flushes its fragment transactions,
        // so the loading dialog can be checked before start and resume move the flow on.
        ActivityController<PurchasingActivity> c = Robolectric.buildActivity(PurchasingActivity.class, shadowOf(game).getNextStartedActivity()).create();
        c.get().getSupportFragmentManager().executePendingTransactions();
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("loadDialog") instanceof LoadingDialog);
        return c.start().postCreate(null).resume().visible();
    }

    @Test
    public void puymentSendsTheOrderAndTellsTheGame() throws Exception {
        login();
        PurchasingActivity screen = buy(GEMS).get();
        // TreeMap sorts the parameters by key so the string compare is fixed; the JSON fields are
        // renamed (price to amount, exStr to extension, roleLv to game_role_level), and
        // productDesc is not among them.
        assertEquals("{amount=1.99, extension=x, game_order_id=o1, game_role_id=r1, game_role_level=5, game_role_name=Hero, "
                + "goods_id=gem1, goods_name=Gems, server_id=s1, server_name=S1}", new TreeMap<>(BeanMapUtil.toMap(SPGameSdk.GAME_SDK.getPayParam())).toString());
        // In the default setup, with the billing client unpaid, the purchase ends as 3 and the
        // screen closes.
        awaitOutput("RecPUYResult, 3");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void payTypeChoosesTheOrderState() throws Exception {
        // Pay type 4 shows a dialog with three choices. The first opens the third-party page; the
        // second goes to billing, which logs "User canceled"; the third closes the dialog. The
        // last two end as 3.
        server.setPayType(4);
        login();
        for (int option = 0; option < 3; option++) {
            PurchasingActivity screen = buy(GEMS).get();
            PurchasingDialog dialog = (PurchasingDialog) screen.getSupportFragmentManager().findFragmentByTag("purchasingDialog");
            ((ViewGroup) dialog.getView()).getChildAt(option).performClick();
            if (option == 0) {
                awaitThirdPartyPage(screen);
            } else {
                awaitOutput("RecPUYResult, 3");
                // logged counts over the whole test, so a count of 1 shows that each path ran
                // once.
                assertEquals(1, logged(option == 1 ? "User canceled" : "onCloseDialog"));
            }
        }
        // With pay type 3, a fresh startGame goes straight to the third-party page, with no
        // dialog.
        server.setPayType(3);
        game = startGame();
        awaitThirdPartyPage(buy(GEMS).get());
    }

    private void awaitThirdPartyPage(PurchasingActivity screen) throws Exception {
        // The page appears only after the order is placed, so the test waits for it; its URL must
        // end with the screen's sdkOrderId.
        await("third-party page", () -> screen.getSupportFragmentManager().findFragmentById(R.id.sp_main_content) != null);
        ThirdPartyPayFragment page = (ThirdPartyPayFragment) screen.getSupportFragmentManager().findFragmentById(R.id.sp_main_content);
        assertTrue(shadowOf((WebView) page.getView()).getLastLoadedUrl().endsWith("third_party?sdk_order_id=" + screen.sdkOrderId));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void paidReceiptIsConfirmedOrKeptAndResent() throws Exception {
        login();
        // Seeds one pending order for another uid, so the store starts with one entry and this
        // purchase is kept at index 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_orders", 0).edit().putString("pending_orders",
                "[{\"flow_order_id\":\"GPA.0\",\"sdk_order_id\":\"SO0\",\"token\":\"t\",\"product_id\":\"gem1\",\"uid\":\"other\"}]").apply();
        // Paid, but the server rejects the receipt: the game gets 3, a receipt toast shows, and
        // the purchase is kept as pending with its sdk_order_id and product.
        BillingClient.setPaying(true);
        PurchasingActivity screen = buy(GEMS).get();
        awaitOutput("RecPUYResult, 3");
        assertEquals(screen.getString(R.string.sp_code_receipt), ShadowToast.getTextOfLatestToast());
        JsonObject kept = new OrderStore().getPendingOrders().get(1).getAsJsonObject();
        assertEquals(screen.sdkOrderId, kept.get("sdk_order_id").getAsString());
        assertEquals("gem1", kept.get("product_id").getAsString());
        // The next buy, unpaid, still triggers a make-up attempt for the kept orders; it fails
        // once and both orders stay.
        BillingClient.setPaying(false);
        buy(GEMS);
        awaitOutput("RecPUYResult, 3");
        await("make-up failed", () -> logged("补单失败") == 1);
        assertEquals(2, new OrderStore().getPendingOrders().size());
        BillingClient.setPaying(true);
        // With receipts passing, the buy gets 1 and the make-up succeeds, removing this user's
        // order and leaving only the other uid's.
        server.setReceiptsPass(true);
        buy(GEMS);
        awaitOutput("RecPUYResult, 1");
        await("make-up done", () -> logged("补单成功") == 1);
        assertEquals(1, logged("补单失败"));
        JsonArray left = new OrderStore().getPendingOrders();
        assertTrue(left.size() == 1 && left.get(0).toString().contains("other"));
    }

    @Test
    public void olderInAppBillingChecksTheSignature() throws Exception {
        // Billing mode 2 takes the IInAppBillingService path; the first buy runs before any
        // service is bound and ends as 3.
        server.setBillingMode("2");
        login();
        buy(GEMS);
        awaitOutput("RecPUYResult, 3");
        String[] payload = new String[1];
        // Records the developer payload the SDK sends and returns an immutable PendingIntent as
        // BUY_INTENT.
        IInAppBillingService service = new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int version, String packageName, String sku, String type, String developerPayload) {
                payload[0] = developerPayload;
                Bundle buy = new Bundle();
                buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                return buy;
            }
        };
        // Binding to the billing action on com.android.vending now connects to this service's
        // binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), service.asBinder());
        server.setReceiptsPass(true);
        // Each round returns purchase data carrying the recorded payload: signed over the data
        // itself it must give 1, and signed over "forged" it must give 3.
        for (String result : new String[]{"1", "3"}) {
            PurchasingActivity screen = buy(GEMS).get();
            await("buy intent", () -> shadowOf(screen).getLastIntentSenderRequest() != null);
            String data = "{\"orderId\":\"GPA.9\",\"developerPayload\":\"" + payload[0] + "\",\"purchaseToken\":\"t\",\"productId\":\"gem1\"}";
            shadowOf(screen).callOnActivityResult(PayClient.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", server.sign(result.equals("1") ? data : "forged")));
            awaitOutput("RecPUYResult, " + result);
        }
    }

    @Test
    public void backErrorCodeAndNoServerEndThePurchase() throws Exception {
        login();
        game.PUYment(GEMS);
        ActivityController<PurchasingActivity> c = Robolectric.buildActivity(PurchasingActivity.class, shadowOf(game).getNextStartedActivity()).create();
        // Until the order answers, only back ends the screen: volume up must do nothing, while
        // back prints 3 and finishes at once.
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(printed().contains("RecPUYResult") || c.get().isFinishing());
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(printed().contains("RecPUYResult, 3") && c.get().isFinishing());
        c.destroy(); // as Android does, before the order's answer comes
        // An order with only a price is rejected with the params toast, the screen closes, and the
        // game gets 3.
        PurchasingActivity screen = buy("{\"price\":1}").get();
        await("screen closed", screen::isFinishing);
        assertEquals(screen.getString(R.string.sp_code_params), ShadowToast.getTextOfLatestToast());
        awaitOutput("RecPUYResult, 3");
        // With the server stopped, the order call fails and still reports 3; the finally block
        // restarts the server for later tests.
        server.stop();
        try {
            buy(GEMS);
            awaitOutput("RecPUYResult, 3");
        } finally {
            server.start();
        }
    }

    private long logged(String text) {
        // Counts Robolectric log lines whose message contains the text, over everything logged so
        // far.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }
}
