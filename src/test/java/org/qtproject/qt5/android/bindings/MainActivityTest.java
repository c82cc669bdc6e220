/*
 * Robolectric tests drive MainActivity the way the native side would and check what reaches the
 * outside services by reading log lines. The JavaToCPPCalls and Crashlytics classes here log each
 * call under their own tag, and log() joins those messages so a whole call sequence is compared as
 * one string. Each test gets a fresh activity launched with a "first" push notification. Test code
 * runs on the main thread, so the activity's runOnUiThread work runs at once, and assertions can
 * follow each command directly.
 */
package org.qtproject.qt5.android.bindings;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.view.inputmethod.*;
import android.webkit.*;
import android.widget.FrameLayout;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() runs create, start and resume, so "first" is already queued when a test begins.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent().putExtra("pushNotification", "first")).setup();
    private final MainActivity activity = controller.get();

    private static String log(String tag) {
        // Only the messages, in order, in List.toString form, such as "[imagePicked(7, /path),
        // imagePicked(8, )]".
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).toList().toString();
    }

    private PokerWebView pokerView(int viewID, int height) {
        activity.createNewPokerView(viewID, 0);
        activity.attachPokerViewToMainLayout(viewID, 10, 20, 200, height, 0);
        // Found through the tag that createNewPokerView set; the view is returned only because it
        // was just attached.
        return activity.getWindow().getDecorView().findViewWithTag(viewID);
    }

    private File snapshot(int viewID) {
        // The snapshot path the tests expect: the activity's folder and prefix, then the viewID
        // and ".png".
        return new File(activity.getFilesDir(), "pokerViewsSnapshots/webView_" + viewID + ".png");
    }

    private static void draw(PokerWebView view) {
        // Calls onDraw directly with a 200x300 offscreen canvas instead of waiting for a real draw
        // pass.
        view.onDraw(new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void startHandsOnPushTokenAndEachOpenedPushNotificationOnce() {
        // Draining empties the queue, so the next call sees only what arrived after it.
        assertEquals(asList("first"), activity.getAllOpenedPushNotification());
        controller.newIntent(new Intent().putExtra("pushNotification", "second"));
        assertEquals(asList("second"), activity.getAllOpenedPushNotification());
        activity.getDeviceToken();
        // The token is the same value both times because FirebaseInstanceId returns a single
        // instance.
        assertEquals("[deviceTokenReceived(" + FirebaseInstanceId.getInstance().getToken() + ")]", log("JavaToCPPCalls"));
    }

    @Test
    public void pokerViewsAreLaidOutShownAndRemoved() throws Exception {
        PokerWebView view = pokerView(1, 300);
        activity.movePokerView(1, 30, 40, 0);
        activity.resizePokerView(1, 50, 60, 0);
        activity.setVisibilityForPokerView(1, 0, View.INVISIBLE);
        activity.setVerticalScrollBarEnabledForWebView(1, false);
        activity.setHorizontalScrollBarEnabledForWebView(1, false);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Compared as one list so that a failure shows every value at once.
        assertEquals(asList(30, 40, 50, 60, View.INVISIBLE, false, false), asList(params.leftMargin, params.topMargin, params.width,
                params.height, activity.getVisibilityForPokerView(1, 0), view.isVerticalScrollBarEnabled(), view.isHorizontalScrollBarEnabled()));
        // Plants a snapshot file so that its deletion by removePokerView can be seen.
        assertTrue(snapshot(1).createNewFile());
        activity.removePokerView(1, 0);
        assertEquals(asList(false, false, true), asList(view.isAttachedToWindow(), snapshot(1).exists(), shadowOf(view).wasDestroyCalled()));
    }

    @Test
    public void htmlIsLoadedAndJavaScriptRun() {
        ShadowWebView view = shadowOf(pokerView(1, 300));
        activity.loadHtmlAtWebView(1, "<p>");
        activity.runJavaScriptAtWebView(1, "fold()");
        ShadowWebView.LoadDataWithBaseURL html = view.getLastLoadDataWithBaseURL();
        assertEquals(asList("<p>", "text/html", "UTF-8", "fold()"), asList(html.data, html.mimeType, html.encoding, view.getLastEvaluatedJavascript()));
    }

    @Test
    public void orientationIsSetAndItsChangesReported() {
        // 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.
        activity.setScreenOrientation(0);
        assertEquals(0, activity.getRequestedOrientation());
        activity.startOrientationTimer();
        // The timer sampled the old orientation before this switch; idling 2 s runs four 500 ms
        // ticks, but only the first sees a change, so a single report of 2 is expected.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[screenOrientationChanged(2)]", log("JavaToCPPCalls"));
    }

    @Test
    public void accountEventsAndCrashReportsReachCrashlytics() {
        activity.onSignIn(42);
        activity.onLogout();
        activity.onClientConfigured();
        activity.crashlyticsSetString("room", "main");
        activity.crashlyticsLog(6, "Table", "timeout");
        // Log.INFO is 4 and 6 is Log.ERROR; logout gives "user " with an empty identifier.
        assertEquals("[user 42, user , 4 NativeCalls: onClientConfigured, room = main, 6 Table: timeout]", log("Crashlytics"));
    }

    @Test
    @Config(qualifiers = "large-xxhdpi")
    public void deviceFactsAreRead() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals(asList(1, 3, "a1b2"), asList(activity.getIsTablet(), activity.getDevicePixelRatio(), activity.getAndroidID()));
    }

    @Test
    public void sharingAndInstallingStartTheirActivities() {
        activity.shareToTelegram("join");
        activity.shareToWhatsUp("join");
        // getNextStartedActivity returns the latest start first, so WhatsApp comes before
        // Telegram.
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getPackage());
        assertEquals("org.telegram.messenger", shadowOf(activity).getNextStartedActivity().getPackage());
        activity.shareLink("poker://invite");
        // shareLink wraps the send intent in a chooser; the inner intent is read back from
        // EXTRA_INTENT and has no package.
        Intent intent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(asList(Intent.ACTION_SEND, "text/plain", "poker://invite", null),
                asList(intent.getAction(), intent.getType(), intent.getStringExtra(Intent.EXTRA_TEXT), intent.getPackage()));
        activity.installApk("/sdcard/a.apk");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("file:///sdcard/a.apk application/vnd.android.package-archive", intent.getDataString() + " " + intent.getType());
    }

    @Test
    public void pickedImageIsCopiedAndCancelledPickGivesEmptyPath() throws Exception {
        File image = new File(activity.getCacheDir(), "avatar.png");
        activity.setTemporaryImagePath(image.getPath());
        activity.pickImage(7);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://images/1");
        // The content resolver serves these bytes when the activity opens the picked URI.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("png".getBytes()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("png", Files.readString(image.toPath()));
        activity.pickImage(8);
        // A cancel with null data skips the copy, so request 8 is reported with an empty path.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("[imagePicked(7, " + image + "), imagePicked(8, )]", log("JavaToCPPCalls"));
    }

    @Test
    public void geoLocationIsAskedForUntilGranted() {
        // Not granted yet, so the call asks and returns false.
        assertFalse(activity.checkPermissionGeoLocation());
        String permission = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
        shadowOf(activity.getApplication()).grantPermissions(permission);
        assertTrue(activity.checkPermissionGeoLocation());
    }

    @Test
    public void pageEventsReachNativeSide() {
        PokerWebView view = pokerView(3, 300);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, "");
        // Load success and then an error code are expected to arrive as webViewLoadingFinished
        // true and then false, in that order.
        client.onReceivedError(view, -2, "", "");
        client.shouldOverrideUrlLoading(view, "poker://rules");
        ((PokerWebView.PokerJavaScriptInterface) shadowOf(view).getJavascriptInterface("PokerInterface")).sendPokerCommand("poker://fold");
        shadowOf(view).getWebChromeClient().onCloseWindow(view);
        assertEquals("[webViewLoadingFinished(3, true), webViewLoadingFinished(3, false), webViewLinkClicked(3, poker://rules), "
                + "webViewLinkClicked(3, poker://fold), webViewWindowCloseRequested(3)]", log("JavaToCPPCalls"));
    }

    @Test
    public void touchedBannerOpensItsLink() throws Exception {
        PokerWebView view = pokerView(1, 300);
        activity.setIsBanner(1, true);
        ((PokerWebView.PokerJavaScriptInterface) shadowOf(view).getJavascriptInterface("PokerInterface")).showHTML("<a href='poker://promo'>");
        // Without @JavascriptInterface, WebView does not expose the method to page scripts.
        assertNotNull(PokerWebView.PokerJavaScriptInterface.class.getMethod("showHTML", String.class).getAnnotation(JavascriptInterface.class));
        // A touch-down at (1, 1) on a banner is expected to start an activity for the link shown.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("poker://promo", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void hiddenViewLeavesSnapshotOnlyWhenEnabledAndReloadsOnlyAChangedUrl() throws Exception {
        PokerWebView view = null;
        // Counts down so that the loop ends holding view 1, the only view with snapshots enabled,
        // which the second half reuses.
        for (int viewID = 2; viewID >= 1; viewID--) {
            view = pokerView(viewID, 300);
            activity.enableSnapshootingForPokerView(viewID, 0, viewID == 1);
            activity.setVisibilityForPokerView(viewID, 0, View.VISIBLE);
            activity.loadUrlAtWebView(viewID, "poker://a");
            draw(view);
            activity.setVisibilityForPokerView(viewID, 0, View.INVISIBLE);
        }
        // Waits up to 5 s (50 × 100 ms) for the snapshot instead of expecting it at once.
        for (int i = 0; i < 50 && !snapshot(1).exists(); i++)
            Thread.sleep(100);
        assertTrue(snapshot(1).exists());
        assertFalse(snapshot(2).exists());
        for (String url : new String[] { "poker://a", "poker://b" }) {
            activity.setVisibilityForPokerView(1, 0, View.INVISIBLE);
            activity.loadUrlAtWebView(1, url);
            // Clears the shadow's last URL so that only a load made by showing the view is seen:
            // the same URL expects none, a changed URL expects a reload.
            ReflectionHelpers.setField(shadowOf(view), "lastUrl", null);
            activity.setVisibilityForPokerView(1, 0, View.VISIBLE);
            assertEquals(url.equals("poker://b") ? url : null, shadowOf(view).getLastLoadedUrl());
        }
    }

    @Implements(WebView.class)
    public static class ShadowWebViewWithInput extends ShadowWebView {
        @Implementation
        protected InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // Returns a real connection so the test can call onCreateInputConnection under this
            // shadow.
            return new BaseInputConnection(realView, false);
        }
    }

    @Test
    @Config(shadows = ShadowWebViewWithInput.class)
    public void keyboardShrinksTallView() {
        // The decor is given 320x870 so the 600-pixel-tall view at y 20 can be checked against it.
        activity.getWindow().getDecorView().layout(0, 0, 320, 870);
        PokerWebView view = pokerView(1, 600);
        view.onCreateInputConnection(new EditorInfo());
        draw(view);
        // After the input connection and one drawn frame, the view is expected at y 0 and 470
        // tall.
        assertEquals(asList(0f, 470), asList(view.getY(), view.getLayoutParams().height));
    }

    @Test
    public void lockHeldElsewhereIsRefused() throws Exception {
        String path = activity.getCacheDir() + "/snapshot.lock";
        UnixFileLocker locker = new UnixFileLocker(path);
        assertEquals(0, locker.tryLock());
        // A second channel in the same JVM overlaps the held lock, so it gets -1.
        assertEquals(-1, new UnixFileLocker(path).tryLock());
        locker.unlock();
        // unlock closed the first channel, which freed the lock for a new locker.
        assertEquals(0, new UnixFileLocker(path).tryLock());
    }
}
