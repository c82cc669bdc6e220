/*
 * Declares the platform-side operations that the rest of the program calls through one interface:
 * screen orientation and device queries, sign-in and logout notices, sharing text and links,
 * crash-report keys and log lines, APK install, image picking, device tokens and push
 * notifications, and the creation, placement, loading and visibility of embedded views. No
 * implementation appears here, so an implementer defines each method's threading and behaviour.
 * Web-view methods name a view only by viewID. Poker-view methods also take a viewCode, so the
 * same viewID may be paired with different view kinds.
 */
package org.qtproject.qt5.android.bindings;

import java.util.ArrayList;

public interface NativeCalls {

    // Callbacks
    void startOrientationTimer();
    int getScreenOrientation();
    void setScreenOrientation( int orientation );
    void onSignIn( int user);
    void onLogout();
    void onClientConfigured();
    String getAppsFlyerId();
    int getIsTablet();
    int getDevicePixelRatio();
    void shareToTelegram(final String text);
    void shareToWhatsUp(final String text);
    void crashlyticsSetInt(String key, int value);
    void crashlyticsSetFloat(String key, float value);
    void crashlyticsSetDouble(String key, double value);
    void crashlyticsSetBool(String key, boolean value);
    void crashlyticsSetString(String key, String value);
    void crashlyticsLog(int priority, String tag, String message);
    void installApk(String apkPath);
    void pickImage(int requestCode);
    void setTemporaryImagePath(String path);
    void getDeviceToken();
    void loadUrlAtWebView(int viewID, String url);
    void loadHtmlAtWebView(int viewID, String html);
    void runJavaScriptAtWebView(int viewID, String javaScript);
    /**
     * The visibility value is a plain int, presumably one of the Android View visibility
     * constants, and getVisibilityForPokerView returns the same kind of value.
     */
    void setVisibilityForPokerView(int viewID, int viewCode, int visibility);
    void setVerticalScrollBarEnabledForWebView(int viewID, boolean enabled);
    void setHorizontalScrollBarEnabledForWebView(int viewID, boolean enabled);
    void movePokerView(int viewID, int x, int y, int viewCode);
    void createNewPokerView(int viewID, int viewCode);
    void removePokerView(int viewID, int viewCode);
    void attachPokerViewToMainLayout(int viewID, int x, int y, int width, int height, int viewCode);
    void setIsBanner(int viewID, boolean isBanner);

    /**
     * The only query returning boolean; the other device queries report flags as int, for example
     * getIsTablet.
     */
    boolean checkPermissionGeoLocation();
    void resizePokerView(int viewID, int width, int height, int viewCode);
    int getVisibilityForPokerView(int viewID, int viewCode);
    void enableSnapshootingForPokerView(int viewID, int viewCode, boolean isEnabledSnapshooting);
    void shareLink(String link);
    String getAndroidID();
    ArrayList<String> getAllOpenedPushNotification();

}
