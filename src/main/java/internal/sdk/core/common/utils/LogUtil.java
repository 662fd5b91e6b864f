/*
 * Writes SDK messages to logcat under a single tag, at debug or info level.
 */
package internal.sdk.core.common.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "SPGameSdk";

    public static void printLog(String msg) {
        Log.d(TAG, msg);
    }

    public static void printMessage(String msg) {
        Log.i(TAG, msg);
    }
}
