/*
 * Gives the absolute path of the primary external storage directory.
 */
package game.sdk.core.common.util;

import android.os.Environment;

public class StorageUtil {

    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
