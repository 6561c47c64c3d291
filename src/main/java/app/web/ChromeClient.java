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
import android.view.ViewConfiguration;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public final class ChromeClient extends WebChromeClient {
    public final WebViewController2 host;

    public ChromeClient(WebViewController2 webViewController2) {
        this.host = webViewController2;
        new ArrayList<>();
        tag();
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
        WebViewController2 webViewController2 = this.host;
        if (webViewController2.videoContainer == null) {
            webViewController2.videoContainer = LayoutInflater.from(webViewController2.context).inflate(R.layout.video_loading_progress, null);
        }
        View view = webViewController2.videoContainer;
        tag();
        return view;
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean z, boolean z2, Message message) {
        return super.onCreateWindow(webView, z, z2, message);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String str, GeolocationPermissionsCallback geolocationPermissionsCallback) {
        WebViewController2 modules = this.host;
        tag();

        String decodeString = StringDecoder.decodeString(decodeText(""));
        try {
            InfoDialog builder = new InfoDialog(modules.context);
            builder.message = modules.context.getString(R.string.dialog_title);
            StringBuilder sb = new StringBuilder(decodeString).append(new URL(modules.webView.getUrl()).getHost());
            tag();
            ViewConfiguration.getLongPressTimeout();
            builder.htmlText = sb.append(StringDecoder.decodeString(decodeText(""))).toString();
            tag();
            String decodeString2 = StringDecoder.decodeString(decodeText(""));
            GeolocationAllowListener allowListener = new GeolocationAllowListener(this, geolocationPermissionsCallback, str);
            builder.positiveText = decodeString2;
            builder.positiveListener = allowListener;
            tag();
            trace("", "");
            String decodeString3 = StringDecoder.decodeString(decodeText(""));
            GeolocationDenyListener denyListener = new GeolocationDenyListener(0, this);
            builder.negativeText = decodeString3;
            builder.negativeListener = denyListener;
            builder.show();
        } catch (Exception ignored) {
        }
        tag();
    }

    @Override
    public final void onHideCustomView() {
        if (!AppConfig.customViewBlocked) {
            WebViewController2 webViewController2 = this.host;
            if (webViewController2.customView == null) {
                tag();
                return;
            }
            Context context = webViewController2.context;
            Activity activity = (Activity) context;
            String orientationSetting = AppConfig.screenOrientation;
            tag();
            Collections.emptySet();
            activity.setRequestedOrientation(!orientationSetting.equals(decodeText("")) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            webViewController2.customView.setVisibility(View.GONE);
            ((ViewGroup) ((Activity) context).getWindow().getDecorView()).removeView(webViewController2.customView);
            webViewController2.customView = null;
            webViewController2.customViewCallback.onCustomViewHidden();
            webViewController2.webView.setVisibility(View.VISIBLE);
            if (context instanceof BrowserActivity) {
                BrowserActivity browserActivity = (BrowserActivity) context;
                browserActivity.setFullscreen(AppConfig.fullscreen);
            }
        }
        tag();
    }

    @Override
    public final boolean onJsAlert(WebView webView, String str, String str2, JsResult jsResult) {
        try {
            WebViewController2 modules = this.host;
            Context context = modules.context;
            InfoDialog builder = new InfoDialog(context);
            builder.message = context.getString(R.string.dialog_title);
            builder.htmlText = str2;
            String string = context.getString(R.string.dialog_positive);
            JsResultListener positiveListener = new JsResultListener(jsResult, 1);
            builder.positiveText = string;
            builder.positiveListener = positiveListener;
            String string2 = context.getString(R.string.dialog_negative);
            JsResultListener negativeListener = new JsResultListener(jsResult, 0);
            builder.negativeText = string2;
            builder.negativeListener = negativeListener;
            builder.show();
        } catch (Exception ignored) {
            jsResult.cancel();
        }
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView webView, String str, String str2, JsResult jsResult) {
        WebViewController2 webViewController2 = this.host;
        InfoDialog builder = new InfoDialog(webViewController2.context);
        Context context = webViewController2.context;
        builder.message = context.getString(R.string.confirm_title);
        builder.htmlText = str2;
        String string = context.getString(R.string.dialog_positive);
        JsResultListener positiveListener = new JsResultListener(jsResult, 3);
        builder.positiveText = string;
        builder.positiveListener = positiveListener;
        String string2 = context.getString(R.string.dialog_negative);
        JsResultListener negativeListener = new JsResultListener(jsResult, 2);
        builder.negativeText = string2;
        builder.negativeListener = negativeListener;
        builder.show();
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        ((Activity) this.host.context).runOnUiThread(new ActionTask(this, 11, permissionRequest));
        tag();
    }

    @Override
    public final void onProgressChanged(WebView webView, int i) {
        WebViewController2 modules = this.host;
        if (modules.loadState >= 95 && i >= 40) {
            modules.animateProgress(modules.loadState, 100, 100);
        }
        if (i >= 40 && modules.progressBar.getVisibility() == View.VISIBLE) {
            modules.progressBar.setVisibility(View.GONE);
        }
        if (i >= 60 && modules.webView.getVisibility() != View.VISIBLE) {
            modules.webView.setVisibility(View.VISIBLE);
        }
        super.onProgressChanged(webView, i);
        tag();
    }

    @Override
    public final void onReceivedIcon(WebView webView, Bitmap bitmap) {
        super.onReceivedIcon(webView, bitmap);
        tag();
    }

    @Override
    public final void onReceivedTitle(WebView webView, String str) {
        super.onReceivedTitle(webView, str);
        WebViewController2 modules = this.host;
        modules.getClass();
        BrowserActivity browserActivity = modules.activity;
        if (browserActivity != null) {
            browserActivity.setPageTitle(str);
        }
        tag();
    }

    @Override
    public final void onReceivedTouchIconUrl(WebView webView, String str, boolean z) {
        super.onReceivedTouchIconUrl(webView, str, z);
        tag();
    }

    @Override
    public final void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
        boolean previousSourceState = BootstrapApplication.sourceState;
        EventBus.getDefault().post(new ScanEvent(332341));
        BootstrapApplication.sourceState = true;
        BootstrapApplication.customViewShown = true;
        WebViewController2 webViewController2 = this.host;
        Context context = webViewController2.context;
        if (context instanceof BrowserActivity) {
            BrowserActivity browserActivity = (BrowserActivity) context;
            browserActivity.setFullscreen(true);
        }
        if (AppConfig.customViewBlocked) {
            customViewCallback.onCustomViewHidden();
        } else {
            webViewController2.webView.setVisibility(View.GONE);
            if (webViewController2.customView != null) {
                customViewCallback.onCustomViewHidden();
                super.onShowCustomView(view, customViewCallback);
                tag();
                return;
            }
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            final LinearLayout.LayoutParams LayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            webViewController2.customView = view;
            ((ViewGroup) ((Activity) context).getWindow().getDecorView()).addView(webViewController2.customView, LayoutParams);
            webViewController2.customViewCallback = customViewCallback;
        }
        if (AppConfig.showMenuOnCustomView) {
            BrowserActivity browserActivity2 = (BrowserActivity) context;
            PopupWindow popupWindow = browserActivity2.menuPopup;
            popupWindow.showAsDropDown(browserActivity2.findViewById(R.id.popup_anchor));
            new PopupTimerThread(popupWindow).start();
        }
        super.onShowCustomView(view, customViewCallback);
        tag();
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
        BrowserActivity browserActivity = (BrowserActivity) this.host.context;
        browserActivity.x5FilesCallback = valueCallback;
        browserActivity.showOptionsDialog();
        return true;
    }

    @Override
    public final void openFileChooser(ValueCallback valueCallback, String str, String str2) {
        BrowserActivity browserActivity = (BrowserActivity) this.host.context;
        browserActivity.x5ValueCallback = valueCallback;
        browserActivity.showOptionsDialog();
        tag();
    }
}
