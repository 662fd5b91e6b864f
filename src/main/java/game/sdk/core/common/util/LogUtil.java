/*
 * Debug logging under one fixed tag.
 */
package game.sdk.core.common.util;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "SPGameSdk";

    public static void log(String msg) {
        // A null message is logged as the text null.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logValues(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            sb.append(value).append(' ');
        }
        // Values are joined by single spaces and trimmed, so logValues("a", 1, null) logs "a 1
        // null".
        log(sb.toString().trim());
    }
}
