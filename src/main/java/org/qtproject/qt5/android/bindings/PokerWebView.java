/*
 * An embedded WebView that reports loading results and link clicks to native code, keyed by the
 * Integer tag set on the view. Its own WebViewClient returns true from shouldOverrideUrlLoading,
 * so the view never follows links itself. Banner mode captures the page HTML through a JavaScript
 * bridge and opens its first link when touched. setVisibility hides the view as INVISIBLE, takes a
 * PNG snapshot on the first hide, and reloads the last requested URL when shown again if it
 * changed. onCreateInputConnection flags keyboard changes, and the next onDraw moves or resizes
 * the view.
 */
package org.qtproject.qt5.android.bindings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PokerWebView extends WebView implements IPokerView {
    /**
     * Exposed to page scripts as "PokerInterface". showHTML writes the outer m_html that
     * onTouchEvent searches. sendPokerCommand forwards a URL exactly as a clicked link would.
     */
    class PokerJavaScriptInterface {
        private WebView m_webView;

        public WebView getWebView() {
            return m_webView;
        }

        public PokerJavaScriptInterface(WebView webView) {
            m_webView = webView;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            m_html = html;
        }

        @JavascriptInterface
        public void sendPokerCommand(String url) {
            // Unboxing the tag requires an Integer tag to be set first; a null tag throws
            // NullPointerException here, and this applies to every callback that casts getTag().
            JavaToCPPCalls.webViewLinkClicked((Integer)m_webView.getTag(), url);
        }
    }

    private MainActivity m_activity;
    /**
     * The last requested visibility, kept even while the view is held invisible, so the
     * page-finished callbacks can reapply it.
     */
    private int m_visibility;
    private  boolean m_isBanner;
    /**
     * True while the view is shown; cleared on the first hide so that the snapshot and m_urlOnHide
     * are taken only once per hide.
     */
    private boolean m_firstHideView;
    private boolean m_allowSetVisible;
    /**
     * The last non-empty clip size seen in onDraw, which sets the snapshot bitmap size; it stays 0
     * until the first draw, and setSnapshot does nothing then.
     */
    private int m_contentWidth;
    private int m_contentHeight;
    private boolean m_isEnabledSnapshooting;
    private String m_requestedUrl;
    private String m_urlOnHide;
    private String m_html;
    private boolean m_isInputCurrentConnect;
    /**
     * Set when the input-connection state flips; onDraw consumes it, so the layout is adjusted at
     * most once per flip.
     */
    private boolean m_layoutChanged;
    /**
     * The view's height and Y before any keyboard adjustment, captured on the first draw; a height
     * of 0 means not yet captured.
     */
    private int m_viewActualHeight;
    private int m_viewActualY;
    private PokerJavaScriptInterface m_webInterface;

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        boolean isInputConnect = conn != null;
        if (isInputConnect) {
            // While the view is not visible, gaining an input connection steps the page history
            // back one entry.
            if (m_webInterface.getWebView().canGoBack() && m_visibility != View.VISIBLE)
                m_webInterface.getWebView().goBack();
        }
        if (m_isInputCurrentConnect != isInputConnect)
        {
            m_isInputCurrentConnect = isInputConnect;
            m_layoutChanged = true;
            invalidate();
        }
        return conn;
    }

    public PokerWebView(Context context, MainActivity activity) {
        super(context);
        m_activity = activity;
        m_isBanner = false;
        m_allowSetVisible = true;
        m_isEnabledSnapshooting = false;
        m_requestedUrl = "";
        m_urlOnHide = "";
        m_html = "";
        m_isInputCurrentConnect = false;
        m_layoutChanged = false;
        m_viewActualHeight = 0;
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        setScrollbarFadingEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setAllowContentAccess(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setDomStorageEnabled(true);
        setBackgroundColor(Color.argb(1, 0, 0, 0));
        m_webInterface = new PokerJavaScriptInterface(this);
        // The injected scripts in the callbacks below call window.PokerInterface, so they depend
        // on this name.
        addJavascriptInterface(m_webInterface, "PokerInterface");
        CookieManager.getInstance().setAcceptThirdPartyCookies(m_webInterface.getWebView(), true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // On reaching 100 percent, the stored visibility is reapplied. For banners, the
                // page HTML is sent to showHTML, and the first iframe is sized to the layout
                // params in pixels.
                if( newProgress == 100 ) {
                    m_allowSetVisible = true;
                    view.setVisibility(m_visibility);
                    if (m_isBanner) {
                        view.loadUrl("javascript:window.PokerInterface.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                        String js = "javascript:(function() { " +
                                "var iframe = document.getElementsByTagName('iframe')[0]; " +
                                "if(iframe && iframe.nodeType) { " +
                                "iframe.style.height = '" + view.getLayoutParams().height + "px'; " +
                                "iframe.style.width = '" + view.getLayoutParams().width + "px'; }})()";
                        view.loadUrl(js);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
            @Override
            public void onCloseWindow(WebView view) {
                JavaToCPPCalls.webViewWindowCloseRequested((Integer)view.getTag());
                super.onCloseWindow(view);
            }
        });
        setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                m_allowSetVisible = true;
                view.setVisibility(m_visibility);
                if (m_isBanner)
                    view.loadUrl("javascript:window.PokerInterface.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

                // Success is reported only here; each error callback below reports false for the
                // same tag.
                JavaToCPPCalls.webViewLoadingFinished((Integer)view.getTag(), true);
                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                JavaToCPPCalls.webViewLoadingFinished((Integer)view.getTag(), false);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                JavaToCPPCalls.webViewLoadingFinished((Integer)view.getTag(), false);
                super.onReceivedSslError(view, handler, error);
            }
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                JavaToCPPCalls.webViewLoadingFinished((Integer)view.getTag(), false);
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                JavaToCPPCalls.webViewLinkClicked((Integer)view.getTag(), url);
                // Returning true stops the WebView from navigating, so native code decides what a
                // link does.
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For a banner whose HTML has been captured, every touch event delivered here looks for
        // the first single-quoted href and opens it with ACTION_VIEW. For example, href='a/b'
        // yields group(0) "href='a/b'", and stripping gives "a/b". Double-quoted hrefs do not
        // match, so nothing is launched. Returning false leaves the event unconsumed.
        if (m_isBanner && !m_html.isEmpty()) {

            String urlString = "";
            Pattern pattern = Pattern.compile("href='([^']*)'");
            Matcher matcher = pattern.matcher(m_html);
            if (matcher.find()) {
                urlString = matcher.group(0);
                urlString = urlString.replace("href=", "").replaceAll("'","");
            }
            if (!urlString.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                m_activity.startActivity(intent);
            }
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setIsBanner(boolean isBanner) {
        m_isBanner = isBanner;
    }

    @Override
    public void loadUrl(String url) {
        // The URL is recorded so that setVisibility can reload it after the view is hidden and
        // shown again.
        m_requestedUrl = url;
        super.loadUrl(url);
    }

    // Moves or shrinks the view so that the focused input stays above the soft keyboard
    @Override
    protected void onDraw(Canvas c) {
        // Draws nothing at all when the clip is empty, and keeps the previous content size.
        if (c.getClipBounds().width() > 0 && c.getClipBounds().height() > 0) {
            m_contentWidth = c.getClipBounds().width();
            m_contentHeight = c.getClipBounds().height();

            final boolean lightSb = (m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == 0;
            if (lightSb) {
                m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            Rect outRect = new Rect();
            m_activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            int screenTop = outRect.top;
            int screenHeight = m_activity.getWindow().getDecorView().getHeight();
            int screenWidth = m_activity.getWindow().getDecorView().getWidth();
            // Keyboard height is the decor height minus the visible frame and its top. For
            // example, with 2000 high, top 50 and a visible height of 1150, this gives 800.
            int keyboardHeight = screenHeight - outRect.height() - screenTop;
            if (m_viewActualHeight == 0) {
                m_viewActualY = getTop();
                m_viewActualHeight = getLayoutParams().height;
            }
            // The width test counts a clip under 98% of the screen width as vertical; for example,
            // 1000*100/1080 = 92.
            boolean isVerticalLayout =  c.getClipBounds().width() * 100 / screenWidth < 98;
            // With a base height of 1500 and a keyboard of 800: 2300 > 2000, and a clip of 1800
            // gives 90 < 95, so the view is shrunk. The scroll test gives (2000-1500)/2 = 250 <
            // 800, so it is also true.
            boolean isChangeViewHeight = isVerticalLayout && (m_viewActualHeight + keyboardHeight) > screenHeight && (c.getClipBounds().height() * 100 / screenHeight) < 95;
            boolean isScrollViewForInput = isVerticalLayout && ((screenHeight - m_viewActualHeight) / 2) < keyboardHeight;
            // The last clause restores the base geometry once the input connection is gone and the
            // height still differs from the captured one.
            if (m_layoutChanged && (isChangeViewHeight || isScrollViewForInput || (!m_isInputCurrentConnect && m_viewActualHeight != getLayoutParams().height))) {
                m_layoutChanged = false;
                int newHeight = m_viewActualHeight;
                if (m_isInputCurrentConnect) {
                    // Using the numbers above, newHeight = 1200. The move case sets Y to 1200-1500
                    // = -300, so the view's bottom lands on the keyboard's top. The shrink case
                    // instead pins the top at screenTop.
                    newHeight = screenHeight - keyboardHeight;
                    if (!isChangeViewHeight) {
                        setY(newHeight - m_viewActualHeight);
                    } else {
                        setY(screenTop);
                    }
                } else {
                    setY(m_viewActualY);
                }
                if (isChangeViewHeight) {
                    // Only the shrink case writes the height. When the input connection is gone,
                    // newHeight stays at the captured height.
                    getLayoutParams().height = newHeight;
                }
                requestLayout();
            }
            super.onDraw(c);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The requested value is always stored. The view actually becomes VISIBLE only when
        // m_allowSetVisible is set; otherwise it becomes INVISIBLE, never GONE.
        m_visibility = visibility;
        if (visibility == View.VISIBLE && m_allowSetVisible) {
            super.setVisibility(View.VISIBLE);
            // Reloads only on the first show after a hide, and only if the requested URL differs
            // from the one current at the hide. For example, if the view was hidden on A and
            // loadUrl(B) was called, showing it reloads B.
            if (!m_firstHideView && m_requestedUrl!=null && !m_requestedUrl.isEmpty() && !m_requestedUrl.equals(m_urlOnHide)) {
                loadUrl(m_requestedUrl);
                m_urlOnHide = "";
            }
            m_firstHideView = true;
        } else {
            if (m_firstHideView) {
                // The snapshot is taken before the view is made invisible, while m_contentWidth
                // and m_contentHeight still hold the last drawn size.
                setSnapshot();
                m_firstHideView = false;
                m_urlOnHide = m_requestedUrl;
            }
            super.setVisibility(View.INVISIBLE);
        }
    }

    private void setSnapshot() {
        if (m_isEnabledSnapshooting && m_contentWidth > 0 && m_contentHeight > 0) {
            final Bitmap actualBitmap = Bitmap.createBitmap(m_contentWidth, m_contentHeight, Bitmap.Config.ARGB_8888);
            final int tag = (Integer) getTag();
            Canvas canvas = new Canvas(actualBitmap);
            canvas.setBitmap(actualBitmap);
            // Calls super.onDraw directly, which skips this class's keyboard layout logic. Drawing
            // happens on the calling thread; only the file write runs on the new thread.
            super.onDraw(canvas);

            Runnable r = new Runnable() {
                public void run() {
                    try {
                        String snapshotFileName = m_activity.getFilesDir().getAbsolutePath();
                        if (!snapshotFileName.endsWith("/"))
                            snapshotFileName += "/";
                        // The path is files dir, then pokerViewsSnapshotsDir,
                        // webViewSnapshotFilePrefix and the tag. The PNG and its ".lock" file
                        // share this stem, and removeSnapshot rebuilds the same PNG name.
                        snapshotFileName += m_activity.pokerViewsSnapshotsDir + m_activity.webViewSnapshotFilePrefix + String.valueOf(tag);
                        String lockFilePath = snapshotFileName + ".lock";
                        snapshotFileName += ".png";
                        UnixFileLocker locker = new UnixFileLocker(lockFilePath);
                        // If the lock cannot be taken (negative result), this snapshot is dropped
                        // rather than retried.
                        if (locker.tryLock() >= 0) {
                            FileOutputStream out = new FileOutputStream(snapshotFileName);
                            actualBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            try {
                                out.close();
                            } catch( IOException e ) {
                                e.printStackTrace();
                            }
                            locker.unlock();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            };
            Thread cacheThread = new Thread(r);
            cacheThread.start();
        }
    }

    @Override
    public void removeSnapshot() {
        String snapshotFileName = m_activity.getFilesDir().getAbsolutePath();
        if (!snapshotFileName.endsWith("/")) snapshotFileName += "/";
        // Must build the same name as setSnapshot, or a stale snapshot would remain;
        // getTag().toString() gives the same digits as String.valueOf on the Integer tag.
        snapshotFileName += m_activity.pokerViewsSnapshotsDir + m_activity.webViewSnapshotFilePrefix + getTag().toString() + ".png";
        File file = new File(snapshotFileName);
        if( file.exists() ) {
            file.delete();
        }
    }

    @Override
    public void enableSnapshooting(boolean isEnabledSnapshooting) {
        // Affects only later hides; a snapshot already written stays until removeSnapshot runs.
        m_isEnabledSnapshooting = isEnabledSnapshooting;
    }
}
