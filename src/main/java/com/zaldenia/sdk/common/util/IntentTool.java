package com.zaldenia.sdk.common.util;

public class IntentTool {
    /**
     * Extra key of the pay type handed to PurchasingActivity.
     */
    public static final String strType = "type";
}
