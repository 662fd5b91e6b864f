// Stand-in for UniWebView, the engine's web-view plug-in (not served): logs the frame each named
// view is given.
package com.onevcat.uniwebview;

import android.util.Log;

public class UniWebViewInterface {

    public static void init(String name, int x, int y, int w, int h) {
        log("init", name, x, y, w, h);
    }

    public static void setFrame(String name, int x, int y, int w, int h) {
        log("setFrame", name, x, y, w, h);
    }

    /** Logs e.g. "init web frame x=0 y=0 w=1777 h=1000" under the tag UniWebView. */
    private static void log(String call, String name, int x, int y, int w, int h) {
        Log.i("UniWebView", call + " " + name + " frame x=" + x + " y=" + y + " w=" + w + " h=" + h);
    }
}
