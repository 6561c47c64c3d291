/*
 * Builds and configures a WebView together with its progress bar, and holds the state its page and
 * chrome clients share. The constructor registers a JsBridge, restores the saved text zoom, sets
 * the WebView options, styles the progress bar, and attaches the clients last. Fields such as
 * loadState, customView and the progress animator are public so that other classes can read and
 * update them. animateProgress moves the bar between two values and replaces any animation still
 * running.
 */
package app.web;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import java.util.Collections;

import app.bootstrap.BootstrapApplication;
import app.bootstrap.BrowserActivity;
import app.bootstrap.StringDecoder;
import app.browser.core.webview.TouchWebView;
import app.config.AppConfig;
import app.transfer.TransferCallback;
import app.ui.PageClient;

public final class WebViewController {
    public final Context context;
    public final BrowserActivity activity;
    public final ProgressBar progressBar;
    public final TouchWebView webView;
    /**
     * The custom view and its callback are set and cleared as a pair while a full-screen view is
     * shown.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public View loadingView;

    /**
     * Page load level from 0 to 100, starting at 0 before any page loads.
     */
    public int loadState = 0;
    public ValueAnimator progressAnimator;

    public android.webkit.WebSettings webSettings;

    public WebViewController(BrowserActivity browserActivity, TouchWebView touchWebView, ProgressBar progressBar, BrowserActivity context) {
        PageClient pageClient = new PageClient(1, this);
        CustomChromeClient chromeClient = new CustomChromeClient(this);
        this.activity = browserActivity;
        this.webView = touchWebView;
        this.progressBar = progressBar;
        this.context = context;
        this.webSettings = touchWebView.getSettings();
        JsBridge jsBridge = new JsBridge(this);
        touchWebView.addJavascriptInterface(jsBridge, StringDecoder.decodeString(decodeText("")));
        this.webSettings.setBlockNetworkImage(false);

        Context application = BootstrapApplication.instance;
        // The application instance must be set before any controller is created; otherwise the
        // constructor throws.
        if (application == null) throw new IllegalStateException();
        int textZoom = TransferCallback.textZoom;
        SharedPreferences preferences = AppConfig.preferences;
        // The shared preferences are opened lazily and cached on AppConfig for other code to
        // reuse.
        if (preferences == null) {
            AppConfig.preferences = application.getSharedPreferences("", Context.MODE_MULTI_PROCESS);
        }
        preferences = AppConfig.preferences;
        // The stored value wins, and the current static zoom is used only when nothing is stored
        // yet.
        textZoom = preferences.getInt("", textZoom);
        TransferCallback.textZoom = textZoom;
        // A zoom below 50 is treated as invalid, then reset to 100 and written back with commit,
        // which writes synchronously; for example, a stored 30 becomes 100 in both memory and
        // preferences.
        if (textZoom < 50) {
            TransferCallback.textZoom = 100;
            application = BootstrapApplication.instance;
            if (application == null) throw new IllegalStateException();
            textZoom = TransferCallback.textZoom;
            if (AppConfig.preferences == null) {
                AppConfig.preferences = application.getSharedPreferences("", Context.MODE_MULTI_PROCESS);
            }
            AppConfig.preferences.edit().putInt("", textZoom).commit();
        }
        textZoom = TransferCallback.textZoom;
        this.webSettings.setTextZoom(textZoom);
        WebSettings settings = touchWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setLoadWithOverviewMode(true);
        String userAgent = AppConfig.userAgent;
        // An empty configured user agent leaves the WebView default in place.
        if (!"".equals(userAgent))
            settings.setUserAgentString(AppConfig.userAgent);

        int cacheMode;
        // Offline mode uses the normal cache, while any other mode bypasses the cache on every
        // load.
        if (AppConfig.offlineMode) {
            touchWebView.getContext();
            cacheMode = WebSettings.LOAD_DEFAULT;
        } else {
            cacheMode = WebSettings.LOAD_NO_CACHE;
        }
        settings.setCacheMode(cacheMode);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        Context applicationContext = touchWebView.getContext().getApplicationContext();
        applicationContext.getDir(StringDecoder.decodeString(decodeText("")), Context.MODE_MULTI_PROCESS).getPath();
        Context webViewContext = touchWebView.getContext();
        // Only the second directory's path is passed on as the database path; the first call just
        // creates its directory.
        String databasePath = webViewContext.getDir(StringDecoder.decodeString(decodeText("")), Context.MODE_MULTI_PROCESS).getPath();

        settings.setDatabasePath(databasePath);
        // HTTPS pages may not load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setLoadsImagesAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        touchWebView.setEnabled(true);
        touchWebView.requestFocus();
        touchWebView.requestFocus(View.FOCUS_DOWN);
        touchWebView.requestFocusFromTouch();
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setBackgroundColor(Color.rgb(86, 146, 165));
        progressBar.setPadding(-5, 0, -5, 0);
        progressBar.setSecondaryProgress(0);
        touchWebView.setWebViewClient(pageClient);
        // The clients are attached only after all settings are applied, so their callbacks see a
        // fully configured WebView.
        touchWebView.setWebChromeClient(chromeClient);
    }

    public static void log(String msg, String caller) {
    }

    public static String tag() {
        return "";
    }

    // Decodes a Base64 string; returns the input unchanged when it cannot be decoded.
    public static String decodeText(String input) {
        String part;
        try {
            Resources.getSystem();
            byte[] bytes = Base64.decode(input, 0);
            Collections.emptyList();
            String decodedStr = new String(bytes);
            tag();
            ViewConfiguration.getLongPressTimeout();
            String[] parts = decodedStr.split("");
            Parcel.obtain();
            part = parts[1];
        } catch (Exception e) {
            tag();
            return input;
        }
        SystemClock.uptimeMillis();
        tag();
        Parcel.obtain();
        tag();
        log("'", "'");
        String result = part.replace("\\'", "'");
        tag();
        Looper.getMainLooper();
        tag();
        System.nanoTime();
        result = result.replace("", "\n");
        Runtime.getRuntime();
        tag();
        Thread.yield();
        tag();
        Looper.getMainLooper();
        result = result.replace("", "");
        System.currentTimeMillis();
        tag();
        return result;
    }

    public final void animateProgress(int start, int target, int duration) {
        // A running animation is stopped and its listeners removed first, so its late updates
        // cannot overwrite the new one.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.removeAllUpdateListeners();
            progressAnimator.cancel();
        }
        progressAnimator = ValueAnimator.ofInt(start, target);
        progressAnimator.addUpdateListener(new ProgressUpdateListener(0, this));
        progressAnimator.addListener(new ProgressAnimatorListener(0, this));
        // The duration is in milliseconds, and the decelerating interpolator makes the bar slow as
        // it nears the target.
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }
}
