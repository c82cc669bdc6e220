// Stand-in for the native Qt/C++ side: logs each call as name(args).
package org.qtproject.qt5.android.bindings;

import android.util.Log;

public class JavaToCPPCalls {
    /**
     * Nothing reaches native code; each call is only logged, so callers see no effect.
     */
    private static void call(String call) { Log.i("JavaToCPPCalls", call); }

    public static void webViewLinkClicked(int viewID, String url) { call("webViewLinkClicked(" + viewID + ", " + url + ")"); }

    public static void webViewWindowCloseRequested(int viewID) { call("webViewWindowCloseRequested(" + viewID + ")"); }

    public static void webViewLoadingFinished(int viewID, boolean success) { call("webViewLoadingFinished(" + viewID + ", " + success + ")"); }

    public static void screenOrientationChanged(int orientation) { call("screenOrientationChanged(" + orientation + ")"); }

    public static void imagePicked(int requestCode, String path) { call("imagePicked(" + requestCode + ", " + path + ")"); }

    public static void deviceTokenReceived(String token) { call("deviceTokenReceived(" + token + ")"); }
}
