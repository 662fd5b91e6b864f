/*
 * Holds the pay call's answer: an order id, a key, a third-party link and the goods list as raw
 * JSON, read back only through getters.
 */
package com.zaldenia.sdk.bean;

import com.google.gson.JsonObject;

/**
 * The pay call's answer, filled by gson.
 */
public class PurchasingBean {
    private String sdk_order_id;
    private String key;
    private String third_party_link;
    private JsonObject goods_list;

    public String getSdk_order_id() {
        return sdk_order_id;
    }

    public String getKey() {
        return key;
    }

    public String getThird_party_link() {
        return third_party_link;
    }

    public JsonObject getGoods_list() {
        return goods_list;
    }
}
