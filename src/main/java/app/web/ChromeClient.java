/*
 * Handles browser-chrome callbacks from an X5 WebView for a WebViewController2 host, whose
 * context, views and custom-view state it reads and changes. JavaScript alerts, confirms and
 * geolocation prompts become InfoDialog instances, and permission requests are handed to the UI
 * thread. Full-screen custom views such as video are added to and removed from the activity's
 * decor view, with the WebView hidden while one is shown. Load progress drives the host's progress
 * bar and WebView visibility, and file-chooser callbacks are stored on the BrowserActivity for it
 * to complete later.
 */
package app.web;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.bootstrap.BootstrapApplication;
import app.bootstrap.BrowserActivity;
import app.bootstrap.StringDecoder;
import app.config.AppConfig;
import app.dispatch.ActionTask;
import app.resources.R;
import app.ui.InfoDialog;
import event.ScanEvent;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public final class ChromeClient extends WebChromeClient {
    public final WebViewController2 host;

    public ChromeClient(WebViewController2 webViewController2) {
        this.host = webViewController2;
    }

    public static void trace(String str, String str2) {
    }

    public static String tag() {
        return "";
    }

    // Decodes a Base64 string; returns the input unchanged when it cannot be decoded.
    public static String decodeText(String str) {
        String part;
        try {
            // Any failure here, whether Base64 input that cannot be decoded or a split with fewer
            // than two parts so that parts[1] is out of range, falls into the catch and returns
            // the input as given.
            byte[] bytes = Base64.decode(str, 0);
            Looper.getMainLooper();
            String str2 = new String(bytes);
            tag();
            trace("", "");
            String[] parts = str2.split("");
            Runtime.getRuntime();
            part = parts[1];
        } catch (Exception e) {
            tag();
            return str;
        }
        Executors.defaultThreadFactory();
        tag();
        trace("\\'", "\\'");
        tag();
        Thread.yield();
        String replace = part.replace("\\'", "'");
        Collections.emptyList();
        tag();
        trace("", "");
        tag();
        trace("\n", "\n");
        String result = replace.replace("", "\n");
        SystemClock.elapsedRealtime();
        tag();
        Thread.currentThread();
        tag();
        trace("", "");
        result = result.replace("", "");
        System.nanoTime();
        tag();
        return result;
    }

    @Override
    public final View getVideoLoadingProgressView() {
        // The progress view is inflated once and cached on the host, so later calls return the
        // same View instance.
        WebViewController2 webViewController2 = this.host;
        if (webViewController2.videoContainer == null) {
            webViewController2.videoContainer = LayoutInflater.from(webViewController2.context).inflate(R.layout.video_loading_progress, null);
        }
        View view = webViewController2.videoContainer;
        return view;
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        return super.onCreateWindow(webView, isDialog, isUserGesture, message);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback geolocationPermissionsCallback) {
        // The message is the decoded prefix, then the host name of the current page, then a
        // decoded suffix. Any exception while building or showing the dialog, such as a page URL
        // that does not parse, ends the method without showing it.
        String messageStart = StringDecoder.decodeString(decodeText(""));
        try {
            InfoDialog dialog = new InfoDialog(host.context);
            dialog.message = host.context.getString(R.string.dialog_title);
            StringBuilder sb = new StringBuilder(messageStart).append(new URL(host.webView.getUrl()).getHost());
            dialog.htmlText = sb.append(StringDecoder.decodeString(decodeText(""))).toString();
            dialog.positiveText = StringDecoder.decodeString(decodeText(""));
            // Only the allow listener receives the origin and the callback; the deny listener
            // receives only this client.
            dialog.positiveListener = new GeolocationAllowListener(this, geolocationPermissionsCallback, origin);
            dialog.negativeText = StringDecoder.decodeString(decodeText(""));
            dialog.negativeListener = new GeolocationDenyListener(0, this);
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onHideCustomView() {
        // When custom views are blocked, onShowCustomView never stores one, so there is nothing to
        // undo here.
        if (!AppConfig.customViewBlocked) {
            WebViewController2 webViewController2 = this.host;
            if (webViewController2.customView == null) {
                return;
            }
            Context context = webViewController2.context;
            Activity activity = (Activity) context;
            String orientationSetting = AppConfig.screenOrientation;
            // The orientation is landscape only when the configured setting equals the decoded
            // value; any other setting gives portrait.
            activity.setRequestedOrientation(!orientationSetting.equals(decodeText("")) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            webViewController2.customView.setVisibility(View.GONE);
            ((ViewGroup) ((Activity) context).getWindow().getDecorView()).removeView(webViewController2.customView);
            // The field is cleared before the callback runs, so a later onShowCustomView sees no
            // view still showing.
            webViewController2.customView = null;
            webViewController2.customViewCallback.onCustomViewHidden();
            webViewController2.webView.setVisibility(View.VISIBLE);
            if (context instanceof BrowserActivity) {
                BrowserActivity browserActivity = (BrowserActivity) context;
                // Full-screen mode goes back to the configured value because onShowCustomView
                // forced it on.
                browserActivity.setFullscreen(AppConfig.fullscreen);
            }
        }
    }

    @Override
    public final boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        // Returning true tells the WebView that the app handles the alert, so the page waits until
        // a listener or the catch completes jsResult.
        try {
            Context context = host.context;
            InfoDialog dialog = new InfoDialog(context);
            dialog.message = context.getString(R.string.dialog_title);
            dialog.htmlText = message;
            dialog.positiveText = context.getString(R.string.dialog_positive);
            // The two buttons get distinct JsResultListener codes, 1 and 0; the confirm dialog
            // below uses 3 and 2.
            dialog.positiveListener = new JsResultListener(jsResult, 1);
            dialog.negativeText = context.getString(R.string.dialog_negative);
            dialog.negativeListener = new JsResultListener(jsResult, 0);
            dialog.show();
        } catch (Exception ignored) {
            // If the dialog cannot be built or shown, cancelling the result keeps the page's
            // script from waiting indefinitely.
            jsResult.cancel();
        }
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
        // Unlike onJsAlert, nothing here is wrapped in a try, so an exception from the dialog
        // propagates to the caller.
        Context context = host.context;
        InfoDialog dialog = new InfoDialog(context);
        dialog.message = context.getString(R.string.confirm_title);
        dialog.htmlText = message;
        dialog.positiveText = context.getString(R.string.dialog_positive);
        dialog.positiveListener = new JsResultListener(jsResult, 3);
        dialog.negativeText = context.getString(R.string.dialog_negative);
        dialog.negativeListener = new JsResultListener(jsResult, 2);
        dialog.show();
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        ((Activity) this.host.context).runOnUiThread(new ActionTask(this, 11, permissionRequest));
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        // Once loadState reaches 95, any report of 40 or more animates the bar to 100 over 100 ms;
        // for example, loadState 97 with newProgress 50 animates from 97 to 100.
        if (host.loadState >= 95 && newProgress >= 40) {
            host.animateProgress(host.loadState, 100, 100);
        }
        if (newProgress >= 40 && host.progressBar.getVisibility() == View.VISIBLE) {
            host.progressBar.setVisibility(View.GONE);
        }
        // The WebView is shown only from 60 percent, later than the bar is hidden at 40.
        if (newProgress >= 60 && host.webView.getVisibility() != View.VISIBLE) {
            host.webView.setVisibility(View.VISIBLE);
        }
        super.onProgressChanged(webView, newProgress);
    }

    @Override
    public final void onReceivedIcon(WebView webView, Bitmap bitmap) {
        super.onReceivedIcon(webView, bitmap);
    }

    @Override
    public final void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);
        BrowserActivity browserActivity = host.activity;
        // The activity may be null, in which case the title is not shown anywhere.
        if (browserActivity != null) {
            browserActivity.setPageTitle(title);
        }
    }

    @Override
    public final void onReceivedTouchIconUrl(WebView webView, String url, boolean precomposed) {
        super.onReceivedTouchIconUrl(webView, url, precomposed);
    }

    @Override
    public final void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
        EventBus.getDefault().post(new ScanEvent(332341));
        // Both static flags are set before any check, so they are set even when the custom view is
        // then refused.
        BootstrapApplication.sourceState = true;
        BootstrapApplication.customViewShown = true;
        WebViewController2 webViewController2 = this.host;
        Context context = webViewController2.context;
        if (context instanceof BrowserActivity) {
            BrowserActivity browserActivity = (BrowserActivity) context;
            browserActivity.setFullscreen(true);
        }
        if (AppConfig.customViewBlocked) {
            // When custom views are blocked, the callback is told at once that the view is hidden,
            // so the engine leaves its own full-screen mode.
            customViewCallback.onCustomViewHidden();
        } else {
            webViewController2.webView.setVisibility(View.GONE);
            // If a custom view is already showing, the new one is refused and the existing one
            // stays in place.
            if (webViewController2.customView != null) {
                customViewCallback.onCustomViewHidden();
                super.onShowCustomView(view, customViewCallback);
                return;
            }
            // A View can have only one parent, and addView throws IllegalStateException otherwise,
            // so it is first detached from any current container.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            webViewController2.customView = view;
            ((ViewGroup) ((Activity) context).getWindow().getDecorView()).addView(webViewController2.customView, params);
            // The callback is saved so that onHideCustomView can report when the view is
            // dismissed.
            webViewController2.customViewCallback = customViewCallback;
        }
        if (AppConfig.showMenuOnCustomView) {
            // This cast assumes the context is a BrowserActivity, unlike the instanceof check
            // above.
            BrowserActivity browserActivity = (BrowserActivity) context;
            PopupWindow popupWindow = browserActivity.menuPopup;
            popupWindow.showAsDropDown(browserActivity.findViewById(R.id.popup_anchor));
            new PopupTimerThread(popupWindow).start();
        }
        super.onShowCustomView(view, customViewCallback);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
        BrowserActivity browserActivity = (BrowserActivity) this.host.context;
        // The callback stays on the activity until it delivers the selected files; returning true
        // tells the WebView that a chooser is being handled.
        browserActivity.x5FilesCallback = valueCallback;
        browserActivity.showOptionsDialog();
        return true;
    }

    @Override
    public final void openFileChooser(ValueCallback valueCallback, String acceptType, String capture) {
        BrowserActivity browserActivity = (BrowserActivity) this.host.context;
        // This older entry point stores its callback in a separate field from onShowFileChooser,
        // so the activity can complete whichever one was set.
        browserActivity.x5ValueCallback = valueCallback;
        browserActivity.showOptionsDialog();
    }
}
