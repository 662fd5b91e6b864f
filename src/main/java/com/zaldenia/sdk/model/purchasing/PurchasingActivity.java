/*
 * Runs one in-game purchase: on start it resends stored, unconfirmed receipts, shows a loading
 * dialog and asks the presenter to create an order, first letting the player pick between two
 * options when the intent type is 4. The "payResult" reply chooses the route: a store purchase
 * through BillingHelper or through PayClient on a worker thread, or a third-party page shown in a
 * fragment. Store purchases return through the BillingCallback methods, which save the receipt in
 * OrderStore and post it for verification. The "googlePlayReceiptResult" reply then clears the
 * stored order. Terminal paths report to the SDK purchasing listener and finish the activity
 * through ActivityStackManager.
 */
package com.zaldenia.sdk.model.purchasing;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import game.sdk.core.common.billing.BillingCallback;
import game.sdk.core.common.billing.BillingHelper;
import game.sdk.core.common.payment.PayClient;
import game.sdk.core.common.payment.PurchaseInfo;
import game.sdk.core.common.util.ActivityStackManager;
import game.sdk.core.common.util.BeanMapUtil;
import game.sdk.core.common.util.LogUtil;
import game.sdk.core.common.util.ToastUtil;
import game.sdk.core.ui.dialog.LoadingDialog;
import game.sdk.core.ui.purchase.OrderStore;
import game.sdk.core.ui.purchase.PurchasingDialog;
import game.sdk.core.ui.purchase.PurchasingDialogListener;
import game.sdk.core.ui.purchase.ThirdPartyPayFragment;

import com.android.billingclient.api.Purchase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zaldenia.sdk.CodeType;
import com.zaldenia.sdk.R;
import com.zaldenia.sdk.SPGameSdk;
import com.zaldenia.sdk.bean.PurchasingBean;
import com.zaldenia.sdk.common.mvp.activity.CommonActivity;
import com.zaldenia.sdk.common.util.IntentTool;
import com.zaldenia.sdk.model.CommonPresenter;

import java.util.HashMap;
import java.util.Map;

public class PurchasingActivity extends CommonActivity<CommonPresenter> implements BillingCallback {

    public LoadingDialog loadingDialog;
    public FragmentTransaction fragmentTransaction;
    public FragmentManager fragmentManager;
    /**
     * Kept so onActivityResult can forward results to the fragment. It stays null unless payResult
     * chose the third-party route.
     */
    public ThirdPartyPayFragment thirdPartyFragment;
    /**
     * Holds receipts between sending and server confirmation, so that the next start of this
     * activity can resend any whose confirmation never arrived.
     */
    public OrderStore orderTracker;
    /**
     * Only created on the worker thread in the non-"1" billing mode and null until then, which is
     * why onActivityResult and onDestroy check it.
     */
    public PayClient payFlow;
    
    public BillingHelper billingHelper;

    /**
     * Set from the payResult reply; when non-empty it is sent as sdk_order_id in place of the
     * purchase's developer payload.
     */
    public String sdkOrderId;
    public String goodsId;
    /**
     * Order id of the latest store purchase, used to remove that stored receipt once verification
     * returns 200.
     */
    public String flowOrderId;
    
    public String googlePayKey;
    
    /**
     * Becomes true only when payResult starts a store purchase; before that, purchase callbacks
     * post receipts without saving them.
     */
    public boolean trackingEnabled = false;

    /**
     * Does nothing unless both an access token and a user code exist. Each stored order is posted
     * again with its flow_order_id as the request name, so the reply lands in the default branch
     * of onSuccessData. For example, with two stored orders, one tagged with another user's uid,
     * one request is sent.
     */
    private void reportPendingReceipts() {
        if (TextUtils.isEmpty(SPGameSdk.GAME_SDK.getTokenLogic().getAccessToken(this))) return;
        if (TextUtils.isEmpty(SPGameSdk.GAME_SDK.getTokenLogic().getUserCode(this))) return;
        
        JsonArray orders = orderTracker.getPendingOrders();
        if (orders == null) return;
        
        for (JsonElement element : orders) {
            JsonObject orderObj = element.getAsJsonObject();
            
            // Only resend receipts stored for the current user
            if (orderObj.has("uid")) {
                String orderUid = orderObj.get("uid").getAsString();
                if (!TextUtils.equals(orderUid, SPGameSdk.GAME_SDK.getTokenLogic().getUid(this))) {
                    continue;
                }
            }

            Map<String, Object> params = new HashMap<>();
            params.put("flow_order_id", orderObj.get("flow_order_id").getAsString());
            params.put("sdk_order_id", orderObj.get("sdk_order_id").getAsString());
            params.put("token", orderObj.get("token").getAsString());
            params.put("product_id", orderObj.get("product_id").getAsString());

            presenter.googlePlayReceipt(params, orderObj.get("flow_order_id").getAsString());
        }
    }

    @Override
    public void subscribeEvent(Object o) {
    }

    @Override
    public void baseInit() {
        // The store must exist before reportPendingReceipts reads it and before any purchase
        // callback saves to it.
        orderTracker = new OrderStore();
        reportPendingReceipts();

        loadingDialog = new LoadingDialog();

        // Billing mode "1" goes through the billing helper, anything else through the pay client
        if (TextUtils.equals("1", SPGameSdk.GAME_SDK.getTokenLogic().getBillingMode(this))) {
            // Set up before the order request, because the payResult branch for mode "1" calls
            // purchase on it directly.
            billingHelper = new BillingHelper();
            billingHelper.init(this);
            billingHelper.setCallback(this);
        }
        
        loadingDialog.show(getSupportFragmentManager(), "loadDialog");
        // Type 4 shows the choice dialog, with the first option giving state 3 and the second
        // state 2. Type 3 gives state 3, and any other value, including a missing extra read as 0,
        // gives state 2.
        int type = getIntent().getIntExtra(IntentTool.strType, 0);
        if (type == 4) {
            PurchasingDialog dialog = new PurchasingDialog();
            dialog.setListener(new PurchasingDialogListener() {
                @Override
                public void onFirstOption() {
                    dialog.dismiss();
                    submitPayment(3);
                }

                @Override
                public void onSecondOption() {
                    dialog.dismiss();
                    submitPayment(2);
                }

                @Override
                public void onClose() {
                    dialog.dismiss();
                    // Closing the dialog counts as a failed purchase: the listener gets fail and
                    // the activity finishes.
                    PurchasingActivity.this.onFail(1, "onCloseDialog");
                }
            });
            dialog.show(getSupportFragmentManager(), "purchasingDialog");
            // Returns so that no order is requested until the player picks an option.
            return;
        }

        submitPayment(type != 3 ? 2 : 3);
    }


    @Override
    public void dismissDialog() {
        super.dismissDialog();
        if (loadingDialog != null && loadingDialog.isVisible()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void failData(int code, String msg, String requestName) {
        // A failed request ends the purchase: the loading dialog closes, the listener gets fail
        // and the activity finishes.
        super.failData(code, msg, requestName);
        dismissDialog();

        SPGameSdk.GAME_SDK.getiPurchasingListener().fail();
        ActivityStackManager.getInstance().finishActivity(this);
    }

    @Override
    public Object getLayoutViewId() {
        return R.layout.sp_activity_main;
    }

    @Override
    public CommonPresenter createPresenter() {
        return new CommonPresenter(this, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the fragment or the pay client, whichever the chosen route created; the
        // other stays null and is skipped.
        super.onActivityResult(requestCode, resultCode, data);
        if (thirdPartyFragment != null) {
            thirdPartyFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (payFlow != null) {
            payFlow.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases whichever billing backend was created, since only one route sets its field.
        if (billingHelper != null) {
            billingHelper.release();
        }

        if (payFlow != null) {
            payFlow.release();
        }
    }

    @Override
    public void onFail(int code, String msg) {
        if (loadingDialog != null && loadingDialog.isVisible()) {
            loadingDialog.dismiss();
        }
        LogUtil.logValues(msg);

        SPGameSdk.GAME_SDK.getiPurchasingListener().fail();
        ActivityStackManager.getInstance().finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports failure and finishes the activity, and the key event is still passed on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SPGameSdk.GAME_SDK.getiPurchasingListener().fail();
            ActivityStackManager.getInstance().finishActivity(this);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFinish() {

    }


    @Override
    public void onResultOldSuccessData(PurchaseInfo purchase) {
        if (purchase != null) {
            flowOrderId = purchase.getOrderId();

            Map<String, Object> params = new HashMap<>();
            params.put("flow_order_id", purchase.getOrderId());
            params.put("sdk_order_id", purchase.getDeveloperPayload());
            params.put("token", purchase.getToken());
            params.put("product_id", purchase.getSku());

            if (trackingEnabled) orderTracker.saveOrder(params);

            presenter.googlePlayReceipt(params, "googlePlayReceiptResult");
        }

    }

    @Override
    public void onResultSuccessData(Purchase purchase) {
        if (purchase != null) {
            flowOrderId = purchase.getOrderId();
            Map<String, Object> params = new HashMap<>();

            if (TextUtils.isEmpty(sdkOrderId)) {
                params.put("sdk_order_id", purchase.getDeveloperPayload());
            } else {
                params.put("sdk_order_id", sdkOrderId);
            }
            
            if (TextUtils.isEmpty(goodsId)) {
                params.put("product_id", purchase.getSku());
            } else {
                params.put("product_id", goodsId);
            }

            params.put("flow_order_id", purchase.getOrderId());
            params.put("token", purchase.getPurchaseToken());

            if (trackingEnabled) orderTracker.saveOrder(params);

            presenter.googlePlayReceipt(params, "googlePlayReceiptResult");
        }
    }

    @Override
    public void onSuccess(int code, String msg) {
        SPGameSdk.GAME_SDK.getiPurchasingListener().success();
        ActivityStackManager.getInstance().finishActivity(this);
    }

    @Override
    public void onSuccessData(int code, String msg, Object data, String requestName) {
        super.onSuccessData(code, msg, data, requestName);
        if (code != 200) {
            // A non-200 code is only logged here; each branch handles its own failure.
            LogUtil.log(CodeType.COMMON_TYPE.getCodeType(code));
        }
        switch (requestName) {
            case "payResult":
                // The player may have left (Back) before the order came
                if (isFinishing()) break;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                
                if (200 == code) {
                    PurchasingBean bean = (PurchasingBean) data;
                    sdkOrderId = bean.getSdk_order_id();
                    googlePayKey = bean.getKey();

                    // An empty third-party link means a store purchase; a non-empty link opens
                    // that page in a fragment.
                    if (TextUtils.isEmpty(bean.getThird_party_link())) {

                        if (bean.getGoods_list() == null) { onFail(code, "No goods list"); return; }
                        
                        // goods_list is keyed by goods id, and the matching entry's "subscribe"
                        // value is passed on to the purchase call.
                        final JsonObject goods = bean.getGoods_list().getAsJsonObject(SPGameSdk.GAME_SDK.getPayParam().getGoods_id());
                        if (goods == null) { onFail(code, "No goods"); return; }

                        //  上报购买流程
                        orderTracker.trackPurchase(this, SPGameSdk.GAME_SDK.getPayParam().getGoods_id());

                        SPGameSdk.GAME_SDK.getPurchasingLogic().saveGooglePayKey(this, googlePayKey);

                        goodsId = SPGameSdk.GAME_SDK.getPayParam().getGoods_id();
                        // From here on, purchase callbacks store their receipts.
                        trackingEnabled = true;
                        
                        if (TextUtils.equals("1", SPGameSdk.GAME_SDK.getTokenLogic().getBillingMode(this))) {
                            billingHelper.setOrderId(sdkOrderId);
                            billingHelper.purchase(goodsId, goods.get("subscribe").getAsString());
                        } else {
                            // PayClient is built and started off the UI thread. An exception from
                            // startPurchase is sent back to the UI thread and ends the purchase
                            // through onFail.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    payFlow = new PayClient(PurchasingActivity.this, PurchasingActivity.this);
                                    payFlow.setOrderId(sdkOrderId);
                                    payFlow.setSubscribe(goods.get("subscribe").getAsString());
                                    payFlow.setProductId(SPGameSdk.GAME_SDK.getPayParam().getGoods_id());
                                    payFlow.setKey(bean.getKey());

                                    try {
                                        payFlow.startPurchase();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        runOnUiThread(() -> onFail(0, e.toString()));
                                    }
                                }
                            }).start();
                        }
                        
                    } else {
                        // The fragment is added into sp_main_content with the link, the order id
                        // and the key as arguments.
                        fragmentManager = getSupportFragmentManager();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        thirdPartyFragment = new ThirdPartyPayFragment();

                        Bundle b = new Bundle();
                        b.putString("url", bean.getThird_party_link());
                        b.putString("orderId", sdkOrderId);
                        b.putString("googlePayKey", googlePayKey);
                        thirdPartyFragment.setArguments(b);

                        fragmentTransaction.add(R.id.sp_main_content, thirdPartyFragment).commit();
                    }
                } else {
                    // The server refused the order: a toast for the code is shown, fail is
                    // reported and the activity finishes.
                    ToastUtil.show(this, CodeType.COMMON_TYPE.getStringId(code));

                    SPGameSdk.GAME_SDK.getiPurchasingListener().fail();
                    ActivityStackManager.getInstance().finishActivity(this);
                }
                break;
            case "googlePlayReceiptResult":
                if (200 == code) {
                    // Uses the flowOrderId recorded by the purchase callback, which matches the
                    // flow_order_id key of the saved receipt.
                    orderTracker.removeOrder(flowOrderId);

                    SPGameSdk.GAME_SDK.getiPurchasingListener().success();
                } else {
                    ToastUtil.show(this, CodeType.COMMON_TYPE.getStringId(code));

                    SPGameSdk.GAME_SDK.getiPurchasingListener().fail();
                }

                // The activity finishes whether or not verification succeeded.
                ActivityStackManager.getInstance().finishActivity(this);
                break;
            default:
                // Receipts resent for stored orders use the flow order id as request name
                if (((JsonObject) data).has("flow_order_id")) {
                    // Here requestName is the flow order id given by reportPendingReceipts.
                    orderTracker.removeOrder(requestName);
                }

                // Resent receipts report through the makeUp callbacks, and the activity is not
                // finished in this branch.
                if (200 == code) {
                    SPGameSdk.GAME_SDK.getiPurchasingListener().makeUpsuccess();
                } else {
                    SPGameSdk.GAME_SDK.getiPurchasingListener().makeUpFail();
                }
                break;
        }
    }

    /**
     * Turns the SDK pay parameters into a map and adds the state chosen in baseInit, which is 2 or
     * 3.
     */
    private void submitPayment(int state) {
        Map<String, Object> params = BeanMapUtil.toMap(SPGameSdk.GAME_SDK.getPayParam());
        params.put("state", state);
        presenter.pay(params);
    }
}
