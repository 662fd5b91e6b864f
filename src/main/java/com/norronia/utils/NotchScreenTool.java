package com.norronia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.norronia.stk.ThisUniWebViewInterface;

/**
 * Notch checks and sizes per maker. The checks themselves live in ThisUniWebViewInterface.
 */
public class NotchScreenTool {

    public static boolean isNotchSupportVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isNotch(Activity activity) {
        return ThisUniWebViewInterface.hasNotchInScreen(activity);
    }

    public static String GetManufacturer() {
        return Build.MANUFACTURER;
    }

    public static boolean isNotch_HUAWEI(Context context) {
        return ThisUniWebViewInterface.hasNotchHw(context);
    }

    public static boolean isNotch_XIAOMI(Context context) {
        return ThisUniWebViewInterface.hasNotchXiaoMi(context);
    }

    public static boolean isNotch_OPPO(Context context) {
        return ThisUniWebViewInterface.hasNotchOPPO(context);
    }

    public static boolean isNotch_VIVO(Context context) {
        return ThisUniWebViewInterface.hasNotchVIVO(context);
    }

    /**
     * @return {width, height} from Huawei's HwNotchSizeUtil, {0, 0} when it is missing or fails
     */
    public static int[] getNotchSize_HUAWEI(Context context) {
        try {
            Class<?> c = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            return (int[]) c.getMethod("getNotchSize").invoke(c);
        } catch (Exception e) {
            return new int[]{0, 0};
        }
    }

    /**
     * @return {width, height} from the system dimens notch_width / notch_height (0 when absent)
     */
    public static int[] getNotchSize_XIAOMI(Context context) {
        return new int[]{systemDimen(context, "notch_width"), systemDimen(context, "notch_height")};
    }

    /**
     * The notch height is taken as the status bar height.
     */
    public static int getNotchHeight(Context context) {
        return systemDimen(context, "status_bar_height");
    }

    private static int systemDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
