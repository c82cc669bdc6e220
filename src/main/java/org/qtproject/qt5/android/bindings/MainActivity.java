/*
 * Hosts web views for the native side and answers its questions about the device, push
 * notifications, sharing, picked images and permissions. Views live in m_pokerViews under the
 * viewID the native side picks, and each is placed by left/top margins inside one FrameLayout.
 * Every view command goes through runOnUiThread, so commands issued from one thread run in order:
 * createNewPokerView must come before attaching, moving or loading that ID. Results that arrive
 * later, such as orientation changes, picked images and the push token, go back through
 * JavaToCPPCalls. Push texts from launching intents are queued until getAllOpenedPushNotification
 * drains them.
 */
package org.qtproject.qt5.android.bindings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity implements NativeCalls {
    /**
     * Public so views can build snapshot paths under getFilesDir(); the tests look for
     * pokerViewsSnapshots/webView_<viewID>.png.
     */
    public String pokerViewsSnapshotsDir = "pokerViewsSnapshots/";
    public String webViewSnapshotFilePrefix = "webView_";

    private FrameLayout m_mainLayout;
    /**
     * The view's tag holds the same ID, which lets it be found with findViewWithTag.
     */
    private HashMap<Integer, PokerWebView> m_pokerViews = new HashMap<>();
    /**
     * Guarded by the instance lock, since only the two synchronized methods touch it.
     */
    private ArrayList<String> m_openedPushNotifications = new ArrayList<>();
    /**
     * Must be set before a pick result arrives, because onActivityResult writes the image here.
     */
    private String m_temporaryImagePath;
    /**
     * Last orientation the timer saw; only a change from this value is reported.
     */
    private int m_orientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_mainLayout = new FrameLayout(this);
        setContentView(m_mainLayout);
        // Creates missing parent folders; the result is ignored when the folder already exists.
        new File(getFilesDir(), pokerViewsSnapshotsDir).mkdirs();
        // The launching intent counts too; intents sent to a running activity come in through
        // onNewIntent.
        addOpenedPushNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        addOpenedPushNotification(intent);
    }

    /**
     * An intent without the "pushNotification" extra adds nothing.
     */
    private synchronized void addOpenedPushNotification(Intent intent) {
        String pushNotification = intent.getStringExtra("pushNotification");
        if (pushNotification != null)
            m_openedPushNotifications.add(pushNotification);
    }

    /**
     * Swaps in a fresh list so each text is handed over exactly once: launch with "first", then a
     * new intent "second", gives ["first"] and then ["second"].
     */
    public synchronized ArrayList<String> getAllOpenedPushNotification() {
        ArrayList<String> pushNotifications = m_openedPushNotifications;
        m_openedPushNotifications = new ArrayList<>();
        return pushNotifications;
    }

    /**
     * Samples orientation now, then every 500 ms on the main looper, reporting only changes; every
     * call starts another loop that re-posts itself with no stop.
     */
    public void startOrientationTimer() {
        final Handler handler = new Handler(Looper.getMainLooper());
        m_orientation = getScreenOrientation();
        handler.postDelayed(new Runnable() {
            public void run() {
                int orientation = getScreenOrientation();
                if (orientation != m_orientation) {
                    m_orientation = orientation;
                    JavaToCPPCalls.screenOrientationChanged(orientation);
                }
                handler.postDelayed(this, 500);
            }
        }, 500);
    }

    public int getScreenOrientation() {
        // Returns Configuration values, for example ORIENTATION_LANDSCAPE = 2.
        return getResources().getConfiguration().orientation;
    }

    public void setScreenOrientation(int orientation) {
        // Takes ActivityInfo.SCREEN_ORIENTATION_* values, which differ from the Configuration
        // values that getScreenOrientation returns.
        setRequestedOrientation(orientation);
    }

    public void onSignIn(int user) {
        Crashlytics.setUserIdentifier(String.valueOf(user));
    }

    public void onLogout() {
        Crashlytics.setUserIdentifier("");
    }

    public void onClientConfigured() {
        Crashlytics.log(Log.INFO, "NativeCalls", "onClientConfigured");
    }

    public String getAppsFlyerId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(this);
    }

    public int getIsTablet() {
        // Keeps only the size class, so "large" and "xlarge" give 1 and "normal" gives 0.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
    }

    public int getDevicePixelRatio() {
        // Density is rounded: xxhdpi 3.0 gives 3 and hdpi 1.5 gives 2.
        return Math.round(getResources().getDisplayMetrics().density);
    }

    public String getAndroidID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void shareToTelegram(String text) {
        share(text, "org.telegram.messenger");
    }

    public void shareToWhatsUp(String text) {
        share(text, "com.whatsapp");
    }

    public void shareLink(String link) {
        share(link, null);
    }

    /**
     * With a package the send intent goes straight to that app; with null the user picks one from
     * a chooser.
     */
    private void share(String text, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        startActivity(packageName == null ? Intent.createChooser(intent, null) : intent.setPackage(packageName));
    }

    public void crashlyticsSetInt(String key, int value) {
        Crashlytics.setInt(key, value);
    }

    public void crashlyticsSetFloat(String key, float value) {
        Crashlytics.setFloat(key, value);
    }

    public void crashlyticsSetDouble(String key, double value) {
        Crashlytics.setDouble(key, value);
    }

    public void crashlyticsSetBool(String key, boolean value) {
        Crashlytics.setBool(key, value);
    }

    public void crashlyticsSetString(String key, String value) {
        Crashlytics.setString(key, value);
    }

    public void crashlyticsLog(int priority, String tag, String message) {
        Crashlytics.log(priority, tag, message);
    }

    public void installApk(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    public void setTemporaryImagePath(String path) {
        m_temporaryImagePath = path;
    }

    /**
     * The result comes back in onActivityResult with the same requestCode.
     */
    public void pickImage(int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An empty path tells the native side that the pick was cancelled or the copy failed.
        String path = "";
        if (resultCode == RESULT_OK) {
            // try-with-resources closes both streams even when the copy throws.
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(m_temporaryImagePath)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                // Set only after the whole copy succeeds, so an IOException leaves the path empty.
                path = m_temporaryImagePath;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent for every result, including a cancel: request 8 cancelled gives imagePicked(8, "").
        JavaToCPPCalls.imagePicked(requestCode, path);
    }

    public void getDeviceToken() {
        JavaToCPPCalls.deviceTokenReceived(FirebaseInstanceId.getInstance().getToken());
    }

    /**
     * Returns false and starts the system prompt (request code 0) when not yet granted, so the
     * caller has to ask again later to learn the outcome.
     */
    public boolean checkPermissionGeoLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return true;
        requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
        return false;
    }

    public void createNewPokerView(int viewID, int viewCode) {
        runOnUiThread(new Runnable() { public void run() {
            // The view is only created here and is not shown until attachPokerViewToMainLayout.
            PokerWebView view = new PokerWebView(MainActivity.this, MainActivity.this);
            view.setTag(viewID);
            m_pokerViews.put(viewID, view);
        }});
    }

    public void attachPokerViewToMainLayout(int viewID, int x, int y, int width, int height, int viewCode) {
        runOnUiThread(new Runnable() { public void run() {
            // Width, height and the x/y margins are in pixels within the FrameLayout.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = x;
            params.topMargin = y;
            m_mainLayout.addView(m_pokerViews.get(viewID), params);
        }});
    }

    public void movePokerView(int viewID, int x, int y, int viewCode) {
        runOnUiThread(new Runnable() { public void run() {
            PokerWebView view = m_pokerViews.get(viewID);
            // The cast holds because attachPokerViewToMainLayout gave the view FrameLayout params.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = x;
            params.topMargin = y;
            view.setLayoutParams(params);
        }});
    }

    public void resizePokerView(int viewID, int width, int height, int viewCode) {
        runOnUiThread(new Runnable() { public void run() {
            PokerWebView view = m_pokerViews.get(viewID);
            // The params are changed in place, so requestLayout is what applies the new size.
            view.getLayoutParams().width = width;
            view.getLayoutParams().height = height;
            view.requestLayout();
        }});
    }

    public void setVisibilityForPokerView(int viewID, int viewCode, int visibility) {
        runOnUiThread(new Runnable() { public void run() {
            // Takes View.VISIBLE, INVISIBLE or GONE.
            m_pokerViews.get(viewID).setVisibility(visibility);
        }});
    }

    public int getVisibilityForPokerView(int viewID, int viewCode) {
        return m_pokerViews.get(viewID).getVisibility();
    }

    public void enableSnapshootingForPokerView(int viewID, int viewCode, boolean isEnabledSnapshooting) {
        runOnUiThread(new Runnable() { public void run() {
            m_pokerViews.get(viewID).enableSnapshooting(isEnabledSnapshooting);
        }});
    }

    public void setIsBanner(int viewID, boolean isBanner) {
        runOnUiThread(new Runnable() { public void run() {
            m_pokerViews.get(viewID).setIsBanner(isBanner);
        }});
    }

    public void setVerticalScrollBarEnabledForWebView(int viewID, boolean enabled) {
        runOnUiThread(new Runnable() { public void run() {
            m_pokerViews.get(viewID).setVerticalScrollBarEnabled(enabled);
        }});
    }

    public void setHorizontalScrollBarEnabledForWebView(int viewID, boolean enabled) {
        runOnUiThread(new Runnable() { public void run() {
            m_pokerViews.get(viewID).setHorizontalScrollBarEnabled(enabled);
        }});
    }

    public void removePokerView(int viewID, int viewCode) {
        runOnUiThread(new Runnable() { public void run() {
            // The view leaves the map and the layout and its snapshot file is deleted, all before
            // destroy.
            PokerWebView view = m_pokerViews.remove(viewID);
            m_mainLayout.removeView(view);
            view.removeSnapshot();
            view.destroy();
        }});
    }

    public void loadUrlAtWebView(int viewID, String url) {
        runOnUiThread(new Runnable() { public void run() {
            m_pokerViews.get(viewID).loadUrl(url);
        }});
    }

    public void loadHtmlAtWebView(int viewID, String html) {
        runOnUiThread(new Runnable() { public void run() {
            // Null base URL and history URL, with the HTML given as UTF-8 text/html.
            m_pokerViews.get(viewID).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }});
    }

    public void runJavaScriptAtWebView(int viewID, String javaScript) {
        runOnUiThread(new Runnable() { public void run() {
            // Null callback: the script's result is discarded.
            m_pokerViews.get(viewID).evaluateJavascript(javaScript, null);
        }});
    }
}
