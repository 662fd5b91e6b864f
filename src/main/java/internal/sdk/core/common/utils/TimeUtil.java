package internal.sdk.core.common.utils;

public class TimeUtil {
    /**
     * Milliseconds since the epoch.
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
