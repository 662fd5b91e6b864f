/*
 * Picks a country code for the device, preferring the SIM's code over the default locale's.
 */
package com.zaldenia.sdk.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class SystemUtil {
    /**
     * The SIM's country code, else the locale's, in upper case (e.g. "TW").
     */
    public static String getCountryZipCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager == null ? null : manager.getSimCountryIso();
        // A missing telephony service or an empty SIM code falls back to the locale, whose country
        // may itself be empty.
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Using Locale.ROOT keeps the result the same under any default locale, e.g. "tw" becomes
        // "TW".
        return country.toUpperCase(Locale.ROOT);
    }
}
