/*
 * Runs the browser screen. onCreate wires the address bar, both page views, their controllers and
 * their clients, then shows the X5 layout when QbSdk can load X5 and hides the other layout. Pages
 * load through loadUrl, which scan results also reach over EventBus. File choosing goes through
 * showOptionsDialog and then onActivityResult with request code 2, which hands the result to
 * whichever callback is stored in the public callback fields. Most fields are public so the
 * listeners and controllers built here can reach the views and callbacks.
 */
package app.bootstrap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.tencent.smtt.sdk.QbSdk;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.bootstrap.web.X5WebLayout;
import app.browser.core.webview.ScrollTouchWebView;
import app.browser.core.webview.TouchWebView;
import app.config.AppConfig;
import app.dispatch.UrlFocusListener;
import app.ui.EnterKeyListener;
import app.ui.PageClient;
import app.ui.WebClientHandler;
import app.web.WebViewController;
import app.web.WebViewController2;
import app.web2.ConfigHelper;
import app.web2.ImageLongClickListener;
import app.web2.SystemImageLongClickListener;
import com.webbrowser.R;
import event.ScanEvent;

/** The browser screen: an address bar over the X5 page or the system page. */
public class BrowserActivity extends Activity {
    public Context context;
    public Handler handler;
    public PopupWindow menuPopup;
    public EditText urlInput;
    public ScrollTouchWebView x5WebView;
    public TouchWebView systemWebView;
    public ViewGroup currentView;
    public View bottomBar;
    public Button startButton;
    public Button stopButton;
    public Button thirdButton;
    /**
     * Pending file-choice callbacks. onActivityResult answers only the first non-null one, in the
     * order systemFilesCallback, x5FilesCallback, x5ValueCallback, then clears all three.
     */
    public com.tencent.smtt.sdk.ValueCallback x5FilesCallback;
    public com.tencent.smtt.sdk.ValueCallback x5ValueCallback;
    public android.webkit.ValueCallback systemFilesCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Bound to the main looper, so anything posted to it runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        setContentView(R.layout.activity_browser);
        menuPopup = new PopupWindow(new View(this), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        urlInput = findViewById(R.id.urlInput);
        x5WebView = findViewById(R.id.x5WebView);
        systemWebView = findViewById(R.id.systemWebView);
        bottomBar = findViewById(R.id.bottomBar);
        startButton = findViewById(R.id.startButton);
        stopButton = findViewById(R.id.stopButton);
        thirdButton = findViewById(R.id.thirdButton);
        // Both controllers keep references to their view and progress bar, so neither needs to be
        // stored here.
        new WebViewController(this, systemWebView, findViewById(R.id.systemProgress), this);
        new WebViewController2(this, x5WebView, findViewById(R.id.x5Progress), this);
        ViewGroup x5Layout = findViewById(R.id.x5Layout);
        ViewGroup systemLayout = findViewById(R.id.systemLayout);
        // This choice also steers loadUrl: when currentView is the X5 layout, pages go to
        // x5WebView, otherwise to systemWebView.
        currentView = QbSdk.canLoadX5(this) ? x5Layout : systemLayout;
        (currentView == x5Layout ? systemLayout : x5Layout).setVisibility(View.GONE);
        // Stores the screen width in pixels in a static field for ConfigHelper.
        ConfigHelper.screenWidth = getResources().getDisplayMetrics().widthPixels;
        urlInput.setOnKeyListener(new EnterKeyListener(this));
        urlInput.setOnFocusChangeListener(new UrlFocusListener(this, 1));
        x5WebView.setOnLongClickListener(new ImageLongClickListener(this, x5WebView));
        systemWebView.setOnLongClickListener(new SystemImageLongClickListener(this, systemWebView));
        systemWebView.setWebViewClient(new PageClient(0, this));
        // Runs after WebViewController2's constructor, so this client replaces the one that
        // constructor set on the X5 view.
        x5WebView.setWebViewClient(new WebClientHandler(0, this));
        // Registration lets onScanEvent receive events; onDestroy unregisters so the bus stops
        // holding this activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onScanEvent(ScanEvent event) {
        // Only this code is acted on; it is the one ActionTask posts after decoding a picked
        // picture. The event text is then loaded as a URL.
        if (event.code == 33221) {
            loadUrl(event.text);
        }
    }

    public void loadUrl(String text) {
        String url = text.contains("://") ? text : "http://" + text;
        if (currentView instanceof X5WebLayout) {
            x5WebView.loadUrl(url);
        } else {
            systemWebView.loadUrl(url);
        }
    }

    public void setPageTitle(String text) {
        urlInput.setText(text);
    }

    public void updateNavButtons() {
        // Only acts when AppConfig.fullscreen is set: it hides the navigation bar in sticky
        // immersive mode. Otherwise the flags are left as they are.
        if (AppConfig.fullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Any way of leaving the dialog without picking a file ends in onActivityResult with
     * RESULT_CANCELED. The pending page callback then gets null and is not left waiting.
     */
    public void showOptionsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_file)
                .setPositiveButton(R.string.pick_file, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // Request code 2 must match the check in onActivityResult.
                    startActivityForResult(intent, 2);
                })
                .setNegativeButton(R.string.dialog_negative, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> onActivityResult(2, RESULT_CANCELED, null))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored here.
        if (requestCode != 2) {
            return;
        }
        // A cancel, or a result without data, gives null. For example, the negative button leads
        // to uri null, and so uris is null too.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        Uri[] uris = uri == null ? null : new Uri[]{uri};
        if (systemFilesCallback != null) {
            systemFilesCallback.onReceiveValue(uris);
        } else if (x5FilesCallback != null) {
            x5FilesCallback.onReceiveValue(uris);
        } else if (x5ValueCallback != null) {
            // This callback takes a single Uri rather than an array.
            x5ValueCallback.onReceiveValue(uri);
        }
        // All three are cleared so a later file choice never answers a stale callback.
        systemFilesCallback = null;
        x5FilesCallback = null;
        x5ValueCallback = null;
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it asks with request
     * code 1 and returns false, so the caller must try again after the user answers.
     */
    public boolean checkStoragePermission() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }

    public static boolean startsWithAllowedScheme(Activity activity, String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public static void openInExternalBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void launchIntentUri(Activity activity, String url) {
        try {
            // Parses the text as an intent URI. A failure to parse or start it is swallowed, and
            // nothing happens.
            activity.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
        } catch (Exception ignored) {
        }
    }
}
