/*
 * Robolectric tests of BrowserActivity. Each test gets a fully set-up activity (create, start,
 * resume) and destroys it afterwards. The static AppConfig switches that tests change are then
 * reset, since statics outlive the activity within the run. Tests drive the address bar, the link
 * routing and page callbacks of both engines' web view clients, the touch handling of the page
 * views and the EventBus scan event, reading results through Robolectric shadows. The X5 view is
 * checked through its inner platform WebView.
 */
package app.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import app.browser.core.webview.TouchWebView;
import app.config.AppConfig;
import app.dispatch.UrlFocusListener;
import app.ui.PageClient;
import app.web.CustomChromeClient;
import app.web.WebViewController;
import app.web2.ConfigHelper;
import com.webbrowser.R;
import event.ScanEvent;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity a;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        a = controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
        // These statics are set by tests below; left set, they would change later tests.
        AppConfig.inAppUrlKeywords = "";
        AppConfig.fullscreen = false;
    }

    /**
     * Under Robolectric the X5 view's inner view is a platform WebView, so its shadow exposes the
     * client the X5 side installed.
     */
    private WebView x5Inner() {
        return (WebView) a.x5WebView.getView();
    }

    @Test
    public void startsOnTheSystemPageWhenNoX5CoreIsLoaded() {
        // With no X5 core loaded, the system layout is current and the X5 layout and bottom bar
        // stay hidden. ConfigHelper.screenWidth comes from the display width, and the system view
        // gets a PageClient and never allows mixed content.
        assertSame(RuntimeEnvironment.getApplication(), BootstrapApplication.instance);
        assertSame(a.findViewById(R.id.systemLayout), a.currentView);
        assertEquals(View.GONE, a.findViewById(R.id.x5Layout).getVisibility());
        assertEquals(View.GONE, a.bottomBar.getVisibility());
        assertEquals(a.getResources().getDisplayMetrics().widthPixels, ConfigHelper.screenWidth);
        assertTrue(shadowOf(a.systemWebView).getWebViewClient() instanceof PageClient);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, a.systemWebView.getSettings().getMixedContentMode());
    }

    @Test
    public void enterLoadsTheTypedAddressAddingASchemeWhenItHasNone() {
        a.urlInput.setText("example.com/a");
        a.urlInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://example.com/a", shadowOf(a.systemWebView).getLastLoadedUrl());
        a.urlInput.setText("https://example.org/");
        a.urlInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://example.org/", shadowOf(a.systemWebView).getLastLoadedUrl());
    }

    @Test
    public void addressBarFocusClearsTheBarAndLeavingItShowsTheShortenedTitle() {
        UrlFocusListener listener = (UrlFocusListener) a.urlInput.getOnFocusChangeListener();
        a.urlInput.setText("typed");
        // With no page loaded yet, gaining focus leaves the typed text in place.
        listener.onFocusChange(a.urlInput, true);
        assertEquals("typed", a.urlInput.getText().toString());
        a.systemWebView.loadUrl("http://example.com/a-rather-long-page-address");
        // Once a URL is loaded, gaining focus empties the bar for typing.
        listener.onFocusChange(a.urlInput, true);
        assertEquals("", a.urlInput.getText().toString());
        String title = a.systemWebView.getTitle();
        // the keyboard service is asked for by its hidden name, which names no service here
        assertThrows(NullPointerException.class, () -> listener.onFocusChange(a.urlInput, false));
        // The shortened title is checked after the throw, so it is written before the keyboard
        // lookup fails: the first 14 characters of the title plus three dots.
        assertEquals(title.substring(0, 14) + "...", a.urlInput.getText().toString());
    }

    /**
     * Asks both engines' clients whether they override url, and checks that each started the same
     * activity, or none. getNextStartedActivity takes the intent off the queue, so the second
     * check sees only what the X5 client started.
     */
    private void assertRoute(String url, boolean overridden, String started) {
        ShadowActivity shadow = shadowOf(a);
        assertEquals(overridden, shadowOf(a.systemWebView).getWebViewClient().shouldOverrideUrlLoading(a.systemWebView, url));
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(started, intent == null ? null : intent.getDataString());
        assertEquals(overridden, shadowOf(x5Inner()).getWebViewClient().shouldOverrideUrlLoading(x5Inner(), url));
        intent = shadow.getNextStartedActivity();
        assertEquals(started, intent == null ? null : intent.getDataString());
    }

    @Test
    public void linksRouteByKeywordAndSchemeInBothEngines() {
        // With no keywords set, an http link stays in the page.
        assertRoute("http://shop.example/", false, null);
        // Keywords are comma separated and match ignoring case, so NEWS.example stays in the page.
        // An http link matching none, and a tel: link, are handed to an outside activity with the
        // link as intent data.
        AppConfig.inAppUrlKeywords = "shop,news";
        assertRoute("https://NEWS.example/", false, null);
        assertRoute("https://other.example/", true, "https://other.example/");
        assertRoute("tel:123", true, "tel:123");
    }

    @Test
    public void aFinishedPageSchedulesTheTimerAndHidesTheNavigationBarInFullscreen() {
        // In fullscreen, a finished page posts message 0 on the activity's handler and sets the
        // hide-navigation flag on the decor view.
        AppConfig.fullscreen = true;
        shadowOf(a.systemWebView).getWebViewClient().onPageFinished(a.systemWebView, "http://example.com/");
        assertTrue(a.handler.hasMessages(0));
        int flags = a.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Removed so that the following check proves the X5 client posts its own message.
        a.handler.removeMessages(0);
        shadowOf(x5Inner()).getWebViewClient().onPageFinished(x5Inner(), "http://example.com/");
        assertTrue(a.handler.hasMessages(0));
    }

    @Test
    public void theControllerClientRunsTheProgressBarAndPutsUrlThenTitleInTheBar() {
        // The controller is reached through the host field of the system view's chrome client.
        WebViewController c = ((CustomChromeClient) shadowOf(a.systemWebView).getWebChromeClient()).host;
        PageClient client = new PageClient(1, c);
        // Starting a load returns false and shows the progress bar; after 500 ms on the main
        // looper, the fake progress stands at 95 in both loadState and the bar.
        assertFalse(client.shouldOverrideUrlLoading(a.systemWebView, "http://example.com/"));
        assertEquals(View.VISIBLE, c.progressBar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(95, c.loadState);
        assertEquals(95, c.progressBar.getProgress());
        // The started page's URL goes into the address bar, and a finished page hides the bar.
        client.onPageStarted(a.systemWebView, "http://example.com/", null);
        assertEquals("http://example.com/", a.urlInput.getText().toString());
        client.onPageFinished(a.systemWebView, "http://example.com/");
        assertEquals(View.GONE, c.progressBar.getVisibility());
        boolean[] cancelled = {false};
        // On an SSL error the client cancels the load; a null error is accepted.
        client.onReceivedSslError(a.systemWebView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    /**
     * Stands in as the page's parent and records the last value the page passed to
     * requestDisallowInterceptTouchEvent; null means it was never called.
     */
    static final class Recorder extends FrameLayout {
        Boolean disallowed;

        Recorder(Context context) {
            super(context);
        }

        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallow) {
            disallowed = disallow;
        }
    }

    /**
     * Moves the page under a fresh Recorder, sends a down at x and a move 30 pixels to the right,
     * and returns what the page asked of its parent.
     */
    private Boolean dragFrom(View page, float x) {
        Recorder parent = new Recorder(a);
        ((ViewGroup) page.getParent()).removeView(page);
        parent.addView(page);
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 30, 10, 0));
        return parent.disallowed;
    }

    @Test
    public void aMoveFromTheLeftFifthIsLeftToTheParentAndTouchFocusesThePage() {
        // Robolectric's WebView has no size, so it can't take focus: record the request instead
        boolean[] asked = {false};
        TouchWebView page = new TouchWebView(a, null) {
            @Override
            public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
                asked[0] = true;
                return true;
            }
        };
        // A touch down asks the page for focus.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(asked[0]);
        // In both engines, a drag from x 10 lets the parent intercept (false), while one from
        // mid-screen keeps the gesture in the page (true).
        assertFalse(dragFrom(a.systemWebView, 10));
        assertTrue(dragFrom(a.systemWebView, ConfigHelper.screenWidth / 2f));
        assertFalse(dragFrom(a.x5WebView, 10));
        assertTrue(dragFrom(a.x5WebView, ConfigHelper.screenWidth / 2f));
    }

    @Test
    public void aScanResultIsLoadedAndOtherEventsAreLeftAlone() {
        // A ScanEvent with code 332341 loads nothing; one with code 33221 has its text loaded in
        // the system view.
        ScanEvent other = new ScanEvent(332341);
        other.text = "http://other.example/";
        EventBus.getDefault().post(other);
        assertNull(shadowOf(a.systemWebView).getLastLoadedUrl());
        ScanEvent scanned = new ScanEvent(33221);
        scanned.text = "http://scan.example/";
        EventBus.getDefault().post(scanned);
        assertEquals("http://scan.example/", shadowOf(a.systemWebView).getLastLoadedUrl());
    }
}
