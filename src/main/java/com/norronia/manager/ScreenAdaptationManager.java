/*
 * Sends notch dimensions to the Unity object "ScreenAdapation" when the device has a notch. It
 * does nothing unless NotchScreenTool reports a supported version. The manufacturer string picks
 * one of four vendor routines, and each routine sends a "width|height" string to the
 * "ScreenAdaptation" method only if a notch is detected. Unmatched manufacturers send nothing.
 */
package com.norronia.manager;

import android.content.Context;

import com.norronia.utils.NotchScreenTool;
import com.unity3d.player.UnityPlayer;

public class ScreenAdaptationManager {
    public static final String DISPLAY_NOTCH_STATUS = "display_notch_status";
    private static final String unityObject = "ScreenAdapation";
    private static String LogTag = "ScreenAdapation";

    private static void callUnityFun(String Key,String Value) {
        UnityPlayer.UnitySendMessage(unityObject,Key,Value);
    }

    public static void StartScreenAdapation(Context mContext){
        // Stops before any manufacturer lookup when the version is not supported.
        if(!NotchScreenTool.isNotchSupportVersion())return;
        String manufacturer = NotchScreenTool.GetManufacturer();
        AndroidPhoneType androidPhoneType = GetAndroidPhoneType(manufacturer);

        // NONE has no case, so no message is sent.
        switch(androidPhoneType)
        {
            case XiaoMi:
                 xiaomiScreenAdaptation(mContext);
                break;
            case HuaWei:
                 huaWeiScreenAdaptation(mContext);
                break;
            case OPPO:
                 oppoScreenAdaptation(mContext);
                break;
            case VIVO:
                 vivoScreenAdaptation(mContext);
                break;
        }
    }


    private static AndroidPhoneType GetAndroidPhoneType(String manufacturer)
    {
        // The match is case-insensitive and by substring, and the first match in check order wins;
        // the manufacturer string must not be null.
        String upperName = manufacturer.toUpperCase();
        if (upperName.contains("HUAWEI"))
        {
            return AndroidPhoneType.HuaWei;
        }
        if (upperName.contains("XIAOMI"))
        {
            return AndroidPhoneType.XiaoMi;
        }
        if (upperName.contains("OPPO"))
        {
            return AndroidPhoneType.OPPO;
        }
        if (upperName.contains("VIVO"))
        {
            return AndroidPhoneType.VIVO;
        }
        return AndroidPhoneType.NONE;
    }


    private static void huaWeiScreenAdaptation(Context mContext) {
        if (NotchScreenTool.isNotch_HUAWEI(mContext)) {
            int[] ret = NotchScreenTool.getNotchSize_HUAWEI(mContext);
            // The two array entries are joined with "|"; for example {100, 80} is sent as
            // "100|80".
            callUnityFun("ScreenAdaptation",ret[0]+"|"+ret[1]);
        }
    }

    private static void xiaomiScreenAdaptation(Context mContext) {

        boolean hasNotchScreen = NotchScreenTool.isNotch_XIAOMI(mContext);

        if (hasNotchScreen) {
            int[] ret = NotchScreenTool.getNotchSize_XIAOMI(mContext);
            callUnityFun("ScreenAdaptation",ret[0]+"|"+ret[1]);
        }
    }

    private static void oppoScreenAdaptation(Context mContext) {
        if (NotchScreenTool.isNotch_OPPO(mContext)) {
            // The width is fixed at 200, and the height is cast to float, so a height of 80 is
            // sent as "200|80.0", unlike the integer pairs the other routines send.
            int width = 200;
            int height = NotchScreenTool.getNotchHeight(mContext);

            callUnityFun("ScreenAdaptation",width+"|"+(float)height);
        }
    }

    private static void vivoScreenAdaptation(Context mContext) {
        if (NotchScreenTool.isNotch_VIVO(mContext)) {
            int width = 200;
            int height = NotchScreenTool.getNotchHeight(mContext);
            callUnityFun("ScreenAdaptation",width+"|"+(float)height);
        }
    }


    /**
     * NONE stands for any manufacturer that matches none of the four substrings.
     */
    public enum AndroidPhoneType
    {
        NONE,
        HuaWei,//华为
        XiaoMi,//小米
        OPPO,
        VIVO
    }

}
