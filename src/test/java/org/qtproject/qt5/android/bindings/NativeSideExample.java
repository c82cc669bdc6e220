/*
 * Starts MainActivity in Robolectric with one 320x470 view loading the URL from the "url" system
 * property. It also prints the logged native calls to standard output, showing what the native
 * side would receive.
 */
package org.qtproject.qt5.android.bindings;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeSideExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = System.getProperty("url");
        activity.createNewPokerView(1, 0);
        activity.attachPokerViewToMainLayout(1, 0, 0, 320, 470, 0);
        activity.loadUrlAtWebView(1, url);
        WebView view = activity.getWindow().getDecorView().findViewWithTag(1);
        // Fires page-finished by hand, since Robolectric's WebView loads no pages.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }
}
