// Stand-in for the Unity engine's player (not rebuilt): the view the game renders into, and the
// bridge that delivers messages to the scripts' GameObjects, here printed to standard output.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Prints one line, e.g. "UnitySendMessage(STKGameObject, RecInitMsg, game_id=0&partner_id=0)".
     */
    public static void UnitySendMessage(String gameObject, String method, String value) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + value + ")");
    }
}
