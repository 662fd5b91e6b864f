/*
 * Turns an answer code into a message: getStringId maps 200 and 1001 to 1004 to their string
 * resources, and any other code to the unknown one. getCodeType loads that string through
 * SPGameSdk's Application, so init must already have run.
 */
package com.zaldenia.sdk;

/**
 * Maps the SDK server's answer codes to their messages.
 */
public enum CodeType {
    COMMON_TYPE;

    public int getStringId(int code) {
        switch (code) {
            case 200:
                return R.string.sp_code_success;
            case 1001:
                return R.string.sp_code_params;
            case 1002:
                return R.string.sp_code_login;
            case 1003:
                return R.string.sp_code_receipt;
            case 1004:
                return R.string.sp_code_award;
            default:
                return R.string.sp_code_unknown;
        }
    }

    public String getCodeType(int code) {
        return SPGameSdk.GAME_SDK.getApplication().getString(getStringId(code));
    }
}
