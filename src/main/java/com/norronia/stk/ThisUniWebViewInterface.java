/*
 * Sizes a UniWebView to the window's visible area and shifts it clear of a screen notch before
 * creating it. thisInit reads the decor view's visible frame and scales the requested width to it.
 * When hasNotchInScreen reports a cutout, thisInit moves the left edge right and narrows the width
 * by the same amount, then calls UniWebViewInterface.init. hasNotchInScreen uses the cutout API on
 * Android 9 and later; on older releases it picks one of four vendor probes by manufacturer.
 */
package com.norronia.stk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;

import com.onevcat.uniwebview.UniWebViewInterface;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public class ThisUniWebViewInterface {

    public static void thisInit(String name, int x, int y, int w, int h){
        Log.i("unity", String.format("thisInit传入起始坐标--- [x:%d , y:%d]", x, y));
        Log.i("unity", String.format("thisInit传入屏幕宽高--- [w:%d , h:%d]", w, h));

        //Get the size of display available to the application.
        Rect rect = new Rect();
        // Needs UnityPlayer.currentActivity to be set; the visible display frame leaves out system
        // bars, so rect is the area the app can draw in.
        View view = UnityPlayer.currentActivity.getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);

        //获取屏幕显示区域的宽高
        int screenVisibleWidth = rect.bottom; //屏幕高，但是webview是横屏的，此时是宽
        int screenVisibleHeight = rect.right; //屏幕宽，但是webview是横屏的，此时是高
        int screenVisibleX = rect.left; //左侧黑边的宽度
        int screenVisibleY = rect.top;
        // Scales the caller's width by the visible extent over the caller's height: w=1920, h=1080
        // and rect.bottom=720 give 1920*(720/1080f)=1280.
        int screenWidth = (int) (w * ((float)screenVisibleWidth / h));

        // 修正初始显示位置
        int WebViewX = 0;
        if (hasNotchInScreen(UnityPlayer.currentActivity)){
            Log.i("unity", "此设备存在刘海屏");
            // 默认留出0.075倍屏幕宽度的黑边，用于填充刘海
            float widthPaddingPer = 0.075f;
            // A 1080-pixel extent gives (int)(1080*0.075)=81; a frame starting at x=0 moves the
            // view to x=81 and cuts 81 from the width, while a frame already right of zero keeps
            // WebViewX at 0.
            int screenPaddingWidth = (int) (screenVisibleWidth * widthPaddingPer);
            // 左侧没有黑边时，需要修正坐标
            boolean startXOverNotch = screenVisibleX <= 0;
            if (startXOverNotch){
                WebViewX = screenPaddingWidth - screenVisibleX;
            }
            // 修正宽度
            screenWidth = screenWidth - WebViewX;
        }
        Log.i("unity", String.format("屏幕显示区域  [屏幕高度:%d , 屏幕宽度:%d, 左侧黑边宽度:%d, rect.top:%d]", screenVisibleWidth, screenVisibleHeight, screenVisibleX, screenVisibleY));
        Log.i("unity", String.format("网页展示坐标--- [x:%d , y:%d]", WebViewX, y));
        Log.i("unity", String.format("网页展示宽高--- [w:%d , h:%d]", screenWidth, screenVisibleWidth));
        // The caller's x and h are only logged; the view starts at WebViewX and takes the visible
        // extent as its height.
        UniWebViewInterface.init(name, WebViewX, y, screenWidth, screenVisibleWidth);
    }
    public static void thisSetFrame(String name, int x, int y, int w, int h){
        // Passes the frame through without the scaling or notch offset that thisInit applies.
        UniWebViewInterface.setFrame(name, x, y, w, h);
    }
    /**
     * 获取是否存在NotchScreen
     *
     * @param activity
     * @return 是否存在NotchScreen
     */
    public static boolean hasNotchInScreen(Activity activity) {
        // Any non-null cutout counts as a notch, wherever it sits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            return null != displayCutout;
        }
        // An empty or unrecognised manufacturer returns false.
        String brand = Build.MANUFACTURER;
        if (brand.isEmpty()) return false;
        if (brand.equalsIgnoreCase("HUAWEI")) {
            return hasNotchHw(activity);
        } else if (brand.equalsIgnoreCase("xiaomi")) {
            return hasNotchXiaoMi(activity);
        } else if (brand.equalsIgnoreCase("oppo")) {
            return hasNotchOPPO(activity);
        } else if (brand.equalsIgnoreCase("vivo")) {
            return hasNotchVIVO(activity);
        } else {
            return false;
        }
    }


    /**
     * vivo是否有刘海屏
     *
     * @param activity
     * @return -
     */
    public static boolean hasNotchVIVO(Context activity) {
        try {
            Class<?> c = Class.forName("android.util.FtFeature");
            Method get = c.getMethod("isFeatureSupport", int.class);
            // Any reflection failure is printed and falls through to false.
            return (boolean) get.invoke(c, 0x00000020);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * oppo是否有刘海屏
     *
     * @param activity
     * @return -
     */
    public static boolean hasNotchOPPO(Context activity) {
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 小米是否有刘海屏
     *
     * @param activity
     * @return -
     */
    public static boolean hasNotchXiaoMi(Context activity) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("getInt", String.class, int.class);
            // The property defaults to 0, so only an explicit 1 means a notch.
            return (int) get.invoke(c, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 华为是否有刘海屏
     *
     * @param activity
     * @return -
     */
    public static boolean hasNotchHw(Context activity) {
        try {
            // Loaded through the app's class loader; failures return false without printing a
            // trace.
            Class<?> HwNotchSizeUtil = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            return (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            return false;
        }
    }
}
