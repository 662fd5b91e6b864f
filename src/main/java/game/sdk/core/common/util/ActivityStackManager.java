/*
 * A shared singleton whose finishActivity just calls finish on the given activity; it keeps no
 * stack.
 */
package game.sdk.core.common.util;

import android.app.Activity;

public class ActivityStackManager {

    private static final ActivityStackManager INSTANCE = new ActivityStackManager();

    public static ActivityStackManager getInstance() {
        return INSTANCE;
    }

    public void finishActivity(Activity activity) {
        activity.finish();
    }
}
