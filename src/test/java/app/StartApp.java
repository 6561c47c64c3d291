/*
 * Prints what the app shows instead of asserting, so it works as a launcher run from the test
 * task. The browser path reads the URL back from whichever engine's web view is current.
 */
package app;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.bootstrap.BrowserActivity;
import app.bootstrap.web.X5WebLayout;
import app.browser.core.scan.activity.CameraActivity;

/**
 * Starts the app under Robolectric, its host: BrowserActivity, or CameraActivity with -Dscreen=camera.
 * The URL in -Durl is typed into the address bar and Enter is pressed; the screen is then printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        if ("camera".equals(System.getProperty("screen"))) {
            ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).create().start();
            // onResume can throw under Robolectric, as ScannerTest shows with its
            // NullPointerException, so the failure is printed and the resumed flag is still
            // reported.
            try {
                camera.resume();
            } catch (RuntimeException e) {
                System.out.println("onResume stopped at: " + e);
            }
            System.out.println("screen: CameraActivity, resumed: " + camera.get().resumed);
            return;
        }
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        String url = System.getProperty("url", "example.com");
        browser.urlInput.setText(url);
        browser.urlInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Which layout is current decides which web view is asked for its URL.
        boolean x5 = browser.currentView instanceof X5WebLayout;
        System.out.println("screen: BrowserActivity");
        System.out.println("engine shown: " + (x5 ? "X5 WebView" : "system WebView"));
        System.out.println("address bar: " + browser.urlInput.getText());
        System.out.println("URL loaded: " + (x5 ? browser.x5WebView.getUrl() : browser.systemWebView.getUrl()));
    }
}
