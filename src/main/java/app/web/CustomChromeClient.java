package app.web;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.ui.InfoDialog;

import java.util.Calendar;
import java.util.concurrent.Executors;

import app.R;

import app.bootstrap.BootstrapApplication;
import app.bootstrap.BrowserActivity;
import app.config.AppConfig;
import app.dispatch.ActionTask;
import event.ScanEvent;
import org.greenrobot.eventbus.EventBus;

// WebChromeClient to handle JS dialogs, progress,
// fullscreen and other browser events
public final class CustomChromeClient extends WebChromeClient {

  public final WebViewController host;
  public static String decodeBase64Text(String input) {
    String part;
    try {
      System.nanoTime();
      // Decode the base64 string
      byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
      Parcel.obtain();
      // Convert bytes to string
      String decodedString = new String(decodedBytes);
      constantKey();
      // Split on the separator and keep the second part
      part = decodedString.split("\u01d8\u01d4\u010d")[1];
    } catch (Exception e) {
      // If decoding fails, return the original input
      constantKey();
      return input;
    }
    Calendar.getInstance();
    constantKey();
    ignoreArgs("\\'", "\\'");
    constantKey();
    ignoreArgs("'", "'");
    // Unescape quotes, line breaks and carriage returns
    String unquoted = part.replace("\\'", "'");
    Looper.getMainLooper();
    constantKey();
    ignoreArgs("\\n", "\\n");
    constantKey();
    Thread.yield();
    String withLineBreaks = unquoted.replace("\\n", "\n");
    VelocityTracker.obtain();
    constantKey();
    Executors.defaultThreadFactory();
    constantKey();
    System.currentTimeMillis();
    String result = withLineBreaks.replace("\\r", "");
    Thread.currentThread();
    constantKey();
    return result;
  }

  // No-op
  public static void ignoreArgs(String first, String second) {}

  public CustomChromeClient(WebViewController host) {
    this.host = host;  // Set the controller for WebView
  }

  public static String constantKey() {
    return "kn7ri3t0s3l3yvlt518f58upvx8jop7qke889w91zb";
  }

  // Handle JS alerts with options to continue or cancel
  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    Context context;
    try {
      context = host.context;
    } catch (Exception e) {
      return true;
    }

    try {
      // Create an InfoDialog for the alert
      InfoDialog dialog = new InfoDialog(context);
      dialog.message = context.getString(R.string.bifo);  // Set title
      dialog.htmlText = message;  // Set message text
      dialog.positiveText = context.getString(R.string.we3y);
      dialog.positiveListener = new JsDialogListener(result, 1);
      dialog.negativeText = context.getString(R.string.otgi);
      dialog.negativeListener = new JsDialogListener(result, 0);
      dialog.show();  // Show the alert dialog
    } catch (Exception e) {
      result.cancel();
      return true;
    }
    return true;
  }

  // Handle JS confirmations
  @Override
  public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
    // Create a confirmation dialog for user response
    Context context = host.context;
    InfoDialog dialog = new InfoDialog(context);

    dialog.message = context.getString(R.string.fzwg);  // Set prompt title
    dialog.htmlText = message;  // Set prompt message
    dialog.positiveText = context.getString(R.string.we3y);
    dialog.positiveListener = new JsDialogListener(result, 3);
    dialog.negativeText = context.getString(R.string.otgi);
    dialog.negativeListener = new JsDialogListener(result, 2);
    dialog.show();  // Show the prompt dialog
    return true;
  }

  // Handle permission requests (e.g., camera)
  @Override
  public void onPermissionRequest(final PermissionRequest request) {
    ((Activity) host.context).runOnUiThread(new ActionTask(this, 10, request));
  }

  // Return loading view for video loading
  @Override
  public View getVideoLoadingProgressView() {
    if (host.loadingView == null) {
      LayoutInflater inflater = LayoutInflater.from(host.context);
      host.loadingView = inflater.inflate(R.layout.video_loading_progress, null);
    }
    View loadingView = host.loadingView;

    return loadingView;
  }

  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
  }

  // Handle when a custom view is hidden (like fullscreen video)
  @Override
  public void onHideCustomView() {
    if (!AppConfig.customViewBlocked) {
      if (host.customView == null) {
        return;
      }
      Context context = host.context;
      // Portrait unless the configured orientation matches the decoded value
      ((Activity) context).setRequestedOrientation(!AppConfig.screenOrientation.equals(decodeBase64Text("7p+Iw7zEj8eYx5TEjWZhbHNlx5jHlMSNw7phxI8=")) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      host.customView.setVisibility(View.GONE);
      ((ViewGroup) ((Activity) context).getWindow().getDecorView()).removeView(host.customView);
      host.customView = null;
      host.customViewCallback.onCustomViewHidden();
      host.webView.setVisibility(View.VISIBLE);
      if (context instanceof BrowserActivity) {
        ((BrowserActivity) context).setFullscreen(AppConfig.fullscreen);
      }
    }
  }

  // Handle file chooser events (for uploads)
  @Override
  public boolean onShowFileChooser(WebView view, ValueCallback filePathCallback, WebChromeClient.FileChooserParams params) {
    ((BrowserActivity) this.host.context).systemFilesCallback = filePathCallback;
    ((BrowserActivity) this.host.context).showOptionsDialog();
    return true;
  }

  // This method is triggered when the WebView's loading progress changes.
  // It finishes the progress animation and handles visibility of the progress bar and the WebView.
  @Override
  public void onProgressChanged(WebView view, int newProgress) {
    // Check if the progress has reached at least 95 and the new progress is 40 or more
    if (host.loadState >= 95 && newProgress >= 40) {
      host.animateProgress(host.loadState, 100, 100);
    }
    // If progress is 40 or more and the progress bar is visible, hide it
    if (newProgress >= 40 && host.progressBar.getVisibility() == View.VISIBLE) {
      host.progressBar.setVisibility(View.GONE);
    }
    // If progress is 60 or more and the WebView is not visible, make it visible
    if (newProgress >= 60 && host.webView.getVisibility() != View.VISIBLE) {
      host.webView.setVisibility(View.VISIBLE);
    }

    super.onProgressChanged(view, newProgress);
  }

  // Handles the event when the WebView receives an icon for the page
  @Override
  public void onReceivedIcon(WebView webview, Bitmap icon) {
    // Call the superclass's method to allow default behavior
    super.onReceivedIcon(webview, icon);
  }

  // Handles the event when the WebView receives the page title
  @Override
  public void onReceivedTitle(WebView webview, String title) {
    // Call the superclass's method to allow default behavior
    super.onReceivedTitle(webview, title);

    // Pass the title to the activity, if one is attached
    BrowserActivity activity = host.activity;
    if (activity != null) {
      activity.setPageTitle(title);
    }
  }

  @Override
  public void onReceivedTouchIconUrl(WebView webview, String url, boolean precomposed) {
    super.onReceivedTouchIconUrl(webview, url, precomposed);
  }

  // This method is called when the WebView shows a custom view, such as a full-screen video.
  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    // Post an event to notify other components of the change
    EventBus.getDefault().post(new ScanEvent(332341));
    BootstrapApplication.sourceState = true;
    BootstrapApplication.customViewShown = true;

    // Check if the host context is an instance of BrowserActivity, then set full-screen mode
    if (host.context instanceof BrowserActivity) {
      ((BrowserActivity) host.context).setFullscreen(true);
    }

    if (AppConfig.customViewBlocked) {
      callback.onCustomViewHidden();
    } else {
      // Hide the main WebView
      host.webView.setVisibility(View.GONE);
      // If a custom view is already displayed, hide the new view and exit
      if (host.customView != null) {
        callback.onCustomViewHidden();
        super.onShowCustomView(view, callback);
        return;
      }
      // If the view already has a parent, remove it from the parent
      if (view.getParent() != null) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
      // Create layout parameters for the custom view (fill the entire parent layout)
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
      // Set the custom view
      host.customView = view;
      // Add the custom view to the window's decor view
      ((ViewGroup) ((Activity) host.context).getWindow().getDecorView()).addView(host.customView, params);
      // Save the callback for custom view hidden events
      host.customViewCallback = callback;
    }

    // Show the popup menu if enabled in the config
    if (AppConfig.showMenuOnCustomView) {
      BrowserActivity browserActivity = (BrowserActivity) host.context;
      PopupWindow popup = browserActivity.menuPopup;
      popup.showAsDropDown(browserActivity.findViewById(R.id.popup_anchor));
      new PopupTimerThread(popup).start();
    }

    // Call the superclass implementation to ensure default behavior is executed
    super.onShowCustomView(view, callback);
  }
}
