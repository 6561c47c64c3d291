/*
 * Acts as the page-event handler for a Tencent X5 web view, serving one of two target types chosen
 * by the constructor's kind. For a BrowserActivity target it finishes each page by tinting the
 * status bar, scheduling a delayed message, refreshing the navigation buttons and running scripts.
 * It also sends each link either to the view, an external browser or an intent launch. For a
 * WebViewController2 target it drives the progress bar and title, cancels loads on SSL errors and
 * decides by URL prefix whether a link opens another activity or loads in place. Every callback
 * reads static AppConfig fields and casts target according to kind.
 */
package app.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.bootstrap.BrowserActivity;
import app.bootstrap.StringDecoder;
import app.web.WebViewController2;

import app.transfer.TransferCallback;

import app.config.AppConfig;

// kind 0 serves a BrowserActivity target, any other kind a WebViewController2 target.
public final class WebClientHandler extends WebViewClient {
    /**
     * Cast to BrowserActivity when kind is 0 and to WebViewController2 otherwise, so a mismatched
     * pair throws ClassCastException at the first callback that casts it.
     */
    public final Object target;
    /**
     * onPageFinished and the String shouldOverrideUrlLoading test for 0, the other callbacks test
     * for 1. A kind other than 0 or 1 therefore takes the controller branch in those two methods
     * and the plain super branch in the rest.
     */
    public final int kind;

    public WebClientHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        placeholder();
    }

    /**
     * The body is empty, so calls only evaluate their arguments.
     */
    public static void logPair(String first, String second) {
    }

    /**
     * Always returns an empty string, and every caller here discards it.
     */
    public static String placeholder() {
        return "";
    }

    // Decodes the Base64 payload and takes its second part; returns the input unchanged on failure.
    public static String decodeText(String base64Payload) {
        // Base64.decode throws IllegalArgumentException on malformed input, and parts[1] throws
        // when the split yields fewer than two entries. Both are caught and the input string is
        // returned as it was.
        String cookie;
        try {
            System.nanoTime();
            byte[] raw = Base64.decode(base64Payload, Base64.DEFAULT);
            Collections.emptyList();
            String decoded = new String(raw);
            placeholder();
            Collections.emptyList();
            String[] parts = decoded.split("");
            Resources resources = Resources.getSystem();
            cookie = parts[1];
        } catch (Exception ignore) {
            placeholder();
            return base64Payload;
        }

        placeholder();
        logPair("\\'", "\\'");
        placeholder();
        logPair("'", "'");
        // Turns backslash-escaped single quotes back into plain quotes.
        cookie = cookie.replace("\\'", "'");
        System.currentTimeMillis();
        placeholder();
        logPair("", "");
        placeholder();
        cookie = cookie.replace("", "\n");
        System.nanoTime();
        placeholder();
        Looper.getMainLooper();
        placeholder();
        System.nanoTime();
        cookie = cookie.replace("", "");
        System.nanoTime();
        placeholder();
        return cookie;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        switch (this.kind) {
            case 0: {
                // The library handler runs before any of this activity-specific work.
                super.onPageFinished(view, url);
                String statusBarColor = AppConfig.statusBarColor;
                placeholder();
                Runtime.getRuntime();
                String extraScript = "";
                // Without a configured color, take it from a pixel near the top of the rendered page
                if ("".equals(statusBarColor)) {
                    // getDrawingCache returns null when no cache has been built, and then the
                    // color step is skipped. getPixel(100, 3) needs a bitmap at least 101 pixels
                    // wide and 4 high, or it throws IllegalArgumentException.
                    Bitmap b2 = view.getDrawingCache();
                    if (b2 != null) {
                        TransferCallback.applyStatusBarColor((BrowserActivity) this.target, b2.getPixel(100, 3));
                    }
                }

                BrowserActivity activity = (BrowserActivity) this.target;
                // Posts message 0 to the activity's handler five seconds after every finished
                // page.
                activity.handler.sendEmptyMessageDelayed(0, 5000L);
                // Build.VERSION.SDK is the API level as text, so this parses it and compares
                // against 16. Navigation buttons update only on API 16 and above.
                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN) {
                    activity.updateNavButtons();
                }

                // The configured script runs only when non-empty, and the null callback discards
                // its result.
                if (!"".equals(AppConfig.injectedJs)) {
                    activity.x5WebView.evaluateJavascript(AppConfig.injectedJs, null);
                }

                // The built-in script runs unless the config flag disables it, and it runs before
                // the combined script below.
                if (!AppConfig.defaultScriptDisabled) {
                    WebView defaultScriptView = activity.x5WebView;
                    placeholder();
                    logPair("", "");
                    defaultScriptView.evaluateJavascript(StringDecoder.decodeString(decodeText("")), null);
                }

                WebView x5WebView = activity.x5WebView;
                placeholder();
                // The combined script is the decoded head, then the optional extra part, then the
                // decoded tail. They go out in one evaluateJavascript call, so they execute in
                // that order.
                StringBuilder script = new StringBuilder(StringDecoder.decodeString(decodeText("")));
                if (AppConfig.extraScriptEnabled) {
                    placeholder();
                    Parcel.obtain();
                    extraScript = StringDecoder.decodeString(decodeText(""));
                }
                script.append(extraScript);
                placeholder();
                logPair("", "");
                x5WebView.evaluateJavascript(script.append(StringDecoder.decodeString(decodeText(""))).toString(), null);
                placeholder();
                break;
            }
            default: {
                // The progress bar is hidden and the web view shown before the library handler
                // runs.
                WebViewController2 controller = (WebViewController2) this.target;
                controller.progressBar.setVisibility(View.GONE);
                controller.webView.setVisibility(View.VISIBLE);
                // The controller may have no activity, and then no title is set.
                if (controller.activity != null) {
                    controller.activity.setPageTitle(view.getTitle());
                }
                super.onPageFinished(view, url);
                placeholder();
                break;
            }
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (this.kind) {
            case 1: {
                // While loading, the URL serves as the title until onPageFinished replaces it with
                // the page's own title.
                BrowserActivity activity = ((WebViewController2) this.target).activity;
                if (activity != null) {
                    activity.setPageTitle(url);
                }
                placeholder();
                break;
            }
            default:
                // Other kinds only delegate.
                super.onPageStarted(view, url, favicon);
                placeholder();
                break;
        }
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
        switch (this.kind) {
            // Both branches do the same thing: delegate and return.
            case 1:
                super.onLoadResource(view, url);
                placeholder();
                break;
            default:
                super.onLoadResource(view, url);
                placeholder();
                break;
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        switch (this.kind) {
            case 1:
                // Kind 1 cancels the load on any SSL error, so such pages never display in the
                // controller's view.
                handler.cancel();
                placeholder();
                break;
            default:
                super.onReceivedSslError(view, handler, error);
                placeholder();
                break;
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        switch (this.kind) {
            case 1:
                super.onReceivedError(view, errorCode, description, failingUrl);
                placeholder();
                break;
            default:
                super.onReceivedError(view, errorCode, description, failingUrl);
                placeholder();
                break;
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        switch (this.kind) {
            // Returning null lets the web view fetch the resource itself.
            case 1:
                placeholder();
                return null;
            default:
                WebResourceResponse response = super.shouldInterceptRequest(view, url);
                placeholder();
                return response;
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (this.kind) {
            case 1:
                // Kind 1 forwards the request's URL string to the String overload, whose
                // controller branch decides. Other kinds get the library's default answer.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            default:
                return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (this.kind) {
            case 0: {
                BrowserActivity activity = (BrowserActivity) this.target;
                // The URL is lowercased for the scheme check. A URL without an allowed scheme goes
                // to launchIntentUri and is reported as handled.
                if (BrowserActivity.startsWithAllowedScheme(activity, url.toLowerCase())) {
                    placeholder();
                    // URLs containing none of the configured keywords open outside the app
                    if (!AppConfig.inAppUrlKeywords.equals("")) {
                        boolean matched = false;
                        placeholder();
                        logPair(",", ",");
                        String[] keywords = AppConfig.inAppUrlKeywords.split(",");
                        int count = keywords.length;
                        int index = 0;
                        while (index < count) {
                            // The match is case-insensitive on both sides. An empty entry, as in
                            // "a,,b", matches every URL because contains("") is true. A trailing
                            // comma, as in "a,", adds no entry because split drops trailing empty
                            // strings.
                            if (url.toLowerCase().contains(keywords[index].toLowerCase())) {
                                matched = true;
                                break;
                            }
                            index++;
                        }
                        if (!matched) {
                            BrowserActivity.openInExternalBrowser(activity.context, url);
                            return true;
                        }
                    }
                    // Returning false lets the web view load the URL itself.
                    return false;
                }
                // Returning true tells the web view the URL was handled, so it does not load it.
                BrowserActivity.launchIntentUri(activity, url);
                return true;
            }
            default: {
                // Any break out of this labelled block skips to the progress-bar code after it,
                // which returns false so the view loads the URL.
                loadInView:
                {
                    Uri parsedUri;
                    boolean matchesFirst;
                    try {
                        placeholder();
                        // URLs that start with these decoded prefixes, or with "ftp", load in the
                        // view.
                        if (url.startsWith(StringDecoder.decodeString(decodeText("")))) {
                            break loadInView;
                        }
                        placeholder();
                        logPair("", "");
                        if (url.startsWith(StringDecoder.decodeString(decodeText("")))) {
                            break loadInView;
                        }
                        placeholder();
                        logPair("ftp", "ftp");
                        if (url.startsWith("ftp")) {
                            break loadInView;
                        }
                        parsedUri = Uri.parse(url);
                        // A URL with no scheme, such as "example.com/page", gives a null scheme
                        // and loads in the view.
                        if (TextUtils.isEmpty(parsedUri.getScheme())) {
                            break loadInView;
                        }
                        placeholder();
                        logPair("", "");
                        matchesFirst = url.startsWith(StringDecoder.decodeString(decodeText("")));
                    } catch (Exception e2) {
                        break loadInView;
                    }

                    placeholder();
                    logPair("", "");
                    String prefix = StringDecoder.decodeString(decodeText(""));
                    try {
                        // The nested checks run only when the first prefix did not match. Falling
                        // out of them reaches the intent launch below. The innermost failure
                        // returns true, which neither loads nor launches anything.
                        if (!matchesFirst) {
                            placeholder();
                            Parcel.obtain();
                            if (!url.startsWith(StringDecoder.decodeString(decodeText("")))) {
                                placeholder();
                                Locale.getDefault();
                                if (!url.startsWith("")) {
                                    placeholder();
                                    Locale.getDefault();
                                    if (!url.startsWith(StringDecoder.decodeString(decodeText("")))) {
                                        placeholder();
                                        TimeUnit.values();
                                        if (!url.startsWith(StringDecoder.decodeString(decodeText("")))) {
                                            placeholder();
                                            Locale.getDefault();
                                            if (!url.startsWith(StringDecoder.decodeString(decodeText("")))) {
                                                placeholder();
                                                System.nanoTime();
                                                if (!url.startsWith(StringDecoder.decodeString(decodeText("")))) {
                                                    placeholder();
                                                    logPair("", "");
                                                    if (!url.startsWith(StringDecoder.decodeString(decodeText("")))
                                                            && !url.startsWith(prefix)) {
                                                        placeholder();
                                                        logPair("", "");
                                                        if (!url.startsWith(StringDecoder.decodeString(decodeText("")))) {
                                                            return true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The result of this call is discarded.
                        url.startsWith(prefix);
                        placeholder();
                        WebViewController2 controller = (WebViewController2) this.target;
                        // Starts an activity with a decoded action and the parsed URI. If no
                        // activity handles it, startActivity throws ActivityNotFoundException,
                        // which the catch turns into an in-view load.
                        controller.context.startActivity(new Intent(StringDecoder.decodeString(decodeText("")), parsedUri));
                        return true;
                    } catch (Exception e2) {
                        // Falls back to loading the URL in the view below.
                    }
                }
                // Resets the controller's load state and restarts the progress bar at 0 before the
                // view begins loading. The bar animates toward 95 and is hidden again in
                // onPageFinished.
                WebViewController2 controller = (WebViewController2) this.target;
                controller.loadState = 0;
                controller.progressBar.setProgress(0);
                controller.progressBar.setVisibility(View.VISIBLE);
                controller.animateProgress(0, 95, 400);
                return false;
            }
        }
    }
}
