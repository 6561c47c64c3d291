/*
 * Sets up the X5 page view. The constructor enables JavaScript and DOM storage, gives the progress
 * bar a range of 0 to 100, and installs a WebClientHandler and a ChromeClient that both hold this
 * controller. animateProgress moves the bar smoothly: its update listener writes each value into
 * loadState and the bar, and its end listener hides the bar once loadState is 100.
 */
package app.web;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;

import app.bootstrap.BrowserActivity;
import app.browser.core.webview.ScrollTouchWebView;
import app.ui.WebClientHandler;

/** The X5 counterpart of WebViewController. */
public final class WebViewController2 {
    public final Context context;
    public final BrowserActivity activity;
    public final ProgressBar progressBar;
    public final ScrollTouchWebView webView;
    public View videoContainer;
    public View customView;
    public IX5WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * The last animated progress value, from 0 to 100; it starts at 0.
     */
    public int loadState = 0;
    public ValueAnimator progressAnimator;

    /**
     * BrowserActivity passes itself for both activity parameters.
     */
    public WebViewController2(BrowserActivity browserActivity, ScrollTouchWebView webView, ProgressBar progressBar, BrowserActivity context) {
        this.activity = browserActivity;
        this.webView = webView;
        this.progressBar = progressBar;
        this.context = context;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        webView.setWebViewClient(new WebClientHandler(1, this));
        webView.setWebChromeClient(new ChromeClient(this));
    }

    public final void animateProgress(int start, int target, int duration) {
        // The update listeners are removed before the cancel, so the old animation writes no more
        // values. Its end listener still runs on cancel.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.removeAllUpdateListeners();
            progressAnimator.cancel();
        }
        // For example, animateProgress(30, 100, 500) moves from 30 to 100 over 500 ms, slowing
        // toward the end.
        progressAnimator = ValueAnimator.ofInt(start, target);
        progressAnimator.addUpdateListener(new ProgressUpdateListener(1, this));
        progressAnimator.addListener(new ProgressAnimatorListener(1, this));
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }
}
