/*
 * Sends the pay and receipt requests through HttpRequest and passes the view, so the answers reach
 * its IView callbacks.
 */
package com.zaldenia.sdk.model;

import android.content.Context;

import com.google.gson.JsonObject;
import com.zaldenia.sdk.bean.PurchasingBean;
import com.zaldenia.sdk.common.mvp.view.IView;

import internal.sdk.core.HttpRequest;

import java.util.Map;

/**
 * The purchase screens' server calls; answers go to the view under the request name.
 */
public class CommonPresenter {
    private final IView view;

    /**
     * The context is not kept.
     */
    public CommonPresenter(Context context, IView view) {
        this.view = view;
    }

    public void pay(Map<String, Object> params) {
        // The pay answer always arrives as payResult.
        HttpRequest.post("pay", params, PurchasingBean.class, view, "payResult");
    }

    /**
     * The caller picks the name, so several receipt answers can be told apart.
     */
    public void googlePlayReceipt(Map<String, Object> params, String name) {
        HttpRequest.post("receipt", params, JsonObject.class, view, name);
    }
}
