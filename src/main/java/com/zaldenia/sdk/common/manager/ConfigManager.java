/*
 * Reads the manifest meta-data on the first getSdkParam call and keeps the result for later calls.
 * That first call needs SPGameSdk.init to have set the application. A NameNotFoundException is
 * rethrown as IllegalStateException.
 */
package com.zaldenia.sdk.common.manager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zaldenia.sdk.SPGameSdk;

/**
 * The SDK's settings, read once from the manifest's meta-data.
 */
public enum ConfigManager {
    CONFIG_MANAGER;
    private SdkParam sdkParam;

    public SdkParam getSdkParam() {
        if (sdkParam == null) {
            try {
                ApplicationInfo info = SPGameSdk.GAME_SDK.getApplication().getPackageManager().getApplicationInfo(
                        SPGameSdk.GAME_SDK.getApplication().getPackageName(), PackageManager.GET_META_DATA);
                sdkParam = new SdkParam(info.metaData);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return sdkParam;
    }

    public static class SdkParam {
        private final String mAppID;
        private final String mServerUrl;
        private final String mAfDevKey;

        SdkParam(Bundle metaData) {
            // String.valueOf keeps a numeric id as text, since manifest meta-data holds numbers as
            // Integer and getString would not return them; a missing key gives the string "null".
            mAppID = String.valueOf(metaData.get("sp_app_id"));
            // A missing key gives null here.
            mServerUrl = metaData.getString("sp_server_url");
            mAfDevKey = metaData.getString("sp_af_dev_key");
        }

        public String getmAppID() {
            return mAppID;
        }

        public String getmServerUrl() {
            return mServerUrl;
        }

        public String getmAfDevKey() {
            return mAfDevKey;
        }
    }
}
