/*
 * Each test sets up a BrowserActivity and reaches the system view's chrome client through its
 * shadow and the X5 view's directly, then drives dialogs through ShadowAlertDialog and the main
 * looper. log collects, in order, dialog answers, ScanEvent codes, granted resources and uploaded
 * URIs. tearDown resets every static in AppConfig, BootstrapApplication and ConfigHelper that
 * tests change, unregisters from EventBus if a test registered, and destroys the activity. Shared
 * check methods run one script against both engines.
 */
package app.web;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.webbrowser.R;

import java.time.Duration;
import java.util.*;
import java.util.function.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.bootstrap.BootstrapApplication;
import app.bootstrap.BrowserActivity;
import app.config.AppConfig;
import app.web2.ConfigHelper;
import event.ScanEvent;

/** Page dialogs, permissions, fullscreen video and file upload, through the chrome clients the controllers set on both engines' web views. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Shared record of everything the callbacks under test report, compared with an expected list
     * at the end of each test.
     */
    private final List<Object> log = new ArrayList<>();
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity a;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        a = controller.get();
    }

    @After
    public void tearDown() {
        AppConfig.customViewBlocked = false;
        AppConfig.showMenuOnCustomView = false;
        AppConfig.fullscreen = false;
        AppConfig.screenOrientation = "";
        BootstrapApplication.sourceState = false;
        BootstrapApplication.customViewShown = false;
        ConfigHelper.settings = null;
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        controller.destroy();
    }

    /**
     * Records only the code; the subscriber is registered just for the fullscreen video checks.
     */
    @Subscribe
    public void onEvent(ScanEvent event) { log.add(event.code); }

    private CustomChromeClient sys() { return (CustomChromeClient) shadowOf(a.systemWebView).getWebChromeClient(); }
    private ChromeClient x5() { return (ChromeClient) a.x5WebView.getWebChromeClient(); }
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * The most recent alert dialog shown by any code under test.
     */
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Clicks a button, drains the main looper so posted work runs, then returns whatever dialog is
     * now latest, which is the same one if no new dialog opened.
     */
    private static AlertDialog click(int button) {
        dialog().getButton(button).performClick();
        idle();
        return dialog();
    }

    private String text(int id) { return a.getString(id); }

    /**
     * Runs r on a new thread and waits. An empty log then proves the work was posted to the main
     * thread rather than done at once; idle() then runs it.
     */
    private void onOtherThread(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
        assertTrue(log.isEmpty());
        idle();
    }

    /**
     * Script shared by both engines. An alert shows its message with HTML removed ("<b>Hi</b>
     * there" becomes "Hi there") under alertTitle, with yes and no buttons. In both alert and
     * confirm, positive confirms and negative cancels, so the four answers must read confirm,
     * cancel, confirm, cancel.
     */
    private void checkJsDialogs(Consumer<String> alert, Consumer<String> confirm, Supplier<List<?>> answers,
            int alertTitle, int confirmTitle, int yes, int no) {
        alert.accept("<b>Hi</b> there");
        assertEquals(text(alertTitle), shadowOf(dialog()).getTitle().toString());
        assertEquals("Hi there", shadowOf(dialog()).getMessage().toString());
        assertEquals(text(yes), dialog().getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals(text(no), dialog().getButton(BUTTON_NEGATIVE).getText().toString());
        click(BUTTON_POSITIVE);
        alert.accept("b");
        click(BUTTON_NEGATIVE);
        confirm.accept("c");
        assertEquals(text(confirmTitle), shadowOf(dialog()).getTitle().toString());
        click(BUTTON_POSITIVE);
        confirm.accept("c");
        click(BUTTON_NEGATIVE);
        assertEquals(List.of("confirm", "cancel", "confirm", "cancel"), answers.get());
    }

    @Test
    public void systemJsAlertAndConfirmAnswerThePage() {
        CustomChromeClient c = sys();
        List<android.webkit.JsResult> rs = new ArrayList<>();
        // Each dialog gets a fresh JsResult, kept so its answer can be read afterwards: cancelled,
        // confirmed, or "-" if never answered.
        Supplier<android.webkit.JsResult> r = () -> { rs.add(new android.webkit.JsResult(x -> { })); return rs.get(rs.size() - 1); };
        // The system client uses a different set of string resources from the X5 client for titles
        // and buttons.
        checkJsDialogs(m -> c.onJsAlert(a.systemWebView, "", m, r.get()), m -> c.onJsConfirm(a.systemWebView, "", m, r.get()),
                () -> rs.stream().map(x -> shadowOf(x).wasCancelled() ? "cancel" : x.getResult() ? "confirm" : "-").toList(),
                R.string.bifo, R.string.fzwg, R.string.we3y, R.string.otgi);
    }

    /**
     * Writes the answer straight into log.
     */
    private JsResult x5Result() {
        return new JsResult() {
            public void confirm() { log.add("confirm"); }
            public void cancel() { log.add("cancel"); }
        };
    }

    @Test
    public void x5JsAlertAndConfirmAnswerThePage() {
        ChromeClient c = x5();
        checkJsDialogs(m -> c.onJsAlert(a.x5WebView, "", m, x5Result()), m -> c.onJsConfirm(a.x5WebView, "", m, x5Result()), () -> log,
                R.string.dialog_title, R.string.confirm_title, R.string.dialog_positive, R.string.dialog_negative);
    }

    @Test
    public void x5GeolocationAllowNotRetainedDenyCloses() {
        ChromeClient c = x5();
        String o = "http://example.com";
        a.x5WebView.loadUrl(o + "/map");
        // Records origin, allow and retain as one string.
        GeolocationPermissionsCallback cb = (origin, allow, retain) -> log.add(origin + " " + allow + " " + retain);
        c.onGeolocationPermissionsShowPrompt(o, cb);
        // The prompt names the page's host and calls back only once it is answered.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("example.com"));
        assertTrue(log.isEmpty());
        click(BUTTON_POSITIVE);
        // Allowing grants the origin without retaining it.
        assertEquals(List.of(o + " true false"), log);
        c.onGeolocationPermissionsShowPrompt(o, cb);
        // Denying closes the dialog without calling back, so log keeps its single entry.
        assertFalse(click(BUTTON_NEGATIVE).isShowing());
        assertEquals(1, log.size());
    }

    /**
     * Records whether grant ran on the main thread, then the resources granted.
     */
    private void granted(String[] resources) {
        log.add(Looper.myLooper() == Looper.getMainLooper());
        log.addAll(Arrays.asList(resources));
    }

    @Test
    public void systemPermissionRequestIsGrantedOnUiThread() throws Exception {
        CustomChromeClient c = sys();
        android.webkit.PermissionRequest request = new android.webkit.PermissionRequest() {
            public Uri getOrigin() { return null; }
            public String[] getResources() { return new String[]{"mic"}; }
            public void grant(String[] r) { granted(r); }
            public void deny() { }
        };
        // Requested from another thread, the request is granted on the UI thread with all of its
        // resources.
        onOtherThread(() -> c.onPermissionRequest(request));
        assertEquals(List.of(true, "mic"), log);
    }

    @Test
    public void x5PermissionRequestIsGrantedOnUiThread() throws Exception {
        ChromeClient c = x5();
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return null; }
            public String[] getResources() { return new String[]{"cam"}; }
            public void grant(String[] r) { granted(r); }
            public void deny() { }
        };
        onOtherThread(() -> c.onPermissionRequest(request));
        assertEquals(List.of(true, "cam"), log);
    }

    @Test
    public void showToastIsLongOnActivityViaUiThreadAndElsewhere() throws Exception {
        // With an Activity as context, a toast asked for from another thread is shown through the
        // UI thread; with the application context it is shown directly. Both are long.
        onOtherThread(() -> ConfigHelper.showToast(a, "saved"));
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        ConfigHelper.showToast(RuntimeEnvironment.getApplication(), "direct");
        assertEquals("direct", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void parseAndPutKeepsFirstCleanValue() {
        // For key k, name="v]" is stored as v, and the later "later" doesn't replace it; a plain
        // text is stored as it is. tearDown sets settings back to null.
        ConfigHelper.parseAndPut("k", "name=\"v]\"");
        ConfigHelper.parseAndPut("k", "later");
        ConfigHelper.parseAndPut("p", "plain");
        assertEquals("v", ConfigHelper.settings.get("k"));
        assertEquals("plain", ConfigHelper.settings.get("p"));
    }
    /**
     * True while the window has FLAG_FULLSCREEN.
     */
    private boolean fullscreen() { return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0; }

    private void checkFullscreenVideo(BiConsumer<View, Runnable> show, Runnable hide, View page, Supplier<View> loading)
            throws InterruptedException {
        // The loading view is a group whose first child is a ProgressBar.
        assertTrue(((ViewGroup) loading.get()).getChildAt(0) instanceof ProgressBar);
        EventBus.getDefault().register(this);
        // showMenuOnCustomView makes showing a video open the menu popup; with orientation set to
        // "x", hiding the video leaves the activity in portrait.
        AppConfig.showMenuOnCustomView = true;
        AppConfig.screenOrientation = "x";
        View video = new View(a);
        // The first video goes onto the decor view, hides the page, goes fullscreen and shows the
        // menu.
        show.accept(video, () -> log.add("hidden"));
        assertSame(a.getWindow().getDecorView(), video.getParent());
        assertEquals(GONE, page.getVisibility());
        assertTrue(fullscreen());
        assertTrue(a.menuPopup.isShowing());
        View second = new View(a);
        // A second video shown while one is showing isn't attached, and its hide callback runs at
        // once.
        show.accept(second, () -> log.add("second hidden"));
        assertNull(second.getParent());
        // Hiding removes the video, shows the page, leaves fullscreen, requests portrait and calls
        // the first callback. Two ScanEvents with code 332341 come before either callback.
        hide.run();
        assertNull(video.getParent());
        assertEquals(VISIBLE, page.getVisibility());
        assertFalse(fullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(List.of(332341, 332341, "second hidden", "hidden"), log);
        // The menu popup closes after a delay, so the loop polls up to 100 times, 50 ms apart.
        for (int i = 0; i < 100 && a.menuPopup.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(a.menuPopup.isShowing());
    }

    @Test
    public void systemFullscreenVideoShowsOnceAndHides() throws Exception {
        CustomChromeClient c = sys();
        checkFullscreenVideo((v, h) -> c.onShowCustomView(v, h::run), c::onHideCustomView, a.systemWebView, c::getVideoLoadingProgressView);
        // With fullscreen on, updateNavButtons also hides the navigation bar.
        AppConfig.fullscreen = true;
        a.updateNavButtons();
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void x5FullscreenVideoShowsOnceAndHides() throws Exception {
        ChromeClient c = x5();
        checkFullscreenVideo((v, h) -> c.onShowCustomView(v, h::run), c::onHideCustomView, a.x5WebView, c::getVideoLoadingProgressView);
    }

    /**
     * With custom views blocked, the video is never attached, the page stays visible and the hide
     * callback runs at once.
     */
    private void checkBlocked(BiConsumer<View, Runnable> show, View page) {
        AppConfig.customViewBlocked = true;
        View video = new View(a);
        show.accept(video, () -> log.add("hidden"));
        assertNull(video.getParent());
        assertEquals(VISIBLE, page.getVisibility());
        assertEquals(List.of("hidden"), log);
    }

    @Test
    public void systemBlockedCustomViewIsHiddenAtOnce() {
        CustomChromeClient c = sys();
        checkBlocked((v, h) -> c.onShowCustomView(v, h::run), a.systemWebView);
    }

    @Test
    public void x5BlockedCustomViewIsHiddenAtOnce() {
        ChromeClient c = x5();
        checkBlocked((v, h) -> c.onShowCustomView(v, h::run), a.x5WebView);
    }

    /**
     * Checks the chooser dialog's title and takes its positive button. It then checks that the
     * started picker asks for any type through ACTION_GET_CONTENT, and answers it with uri.
     */
    private Intent pickFile(Uri uri) {
        assertEquals(text(R.string.choose_file), shadowOf(dialog()).getTitle().toString());
        click(BUTTON_POSITIVE);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return picker;
    }

    @Test
    public void systemFileUploadPickCancelAndNoPendingCallback() {
        CustomChromeClient c = sys();
        Uri uri = Uri.parse("content://files/1");
        // Logs the delivered array as a list, or null.
        android.webkit.ValueCallback<Uri[]> cb = v -> log.add(v == null ? null : Arrays.asList(v));
        assertTrue(c.onShowFileChooser(a.systemWebView, cb, null));
        Intent picker = pickFile(uri);
        // Delivering the same result again reaches no callback, since the first result used it up.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        c.onShowFileChooser(a.systemWebView, cb, null);
        // Dismissing the chooser with its negative button answers the callback with null.
        click(BUTTON_NEGATIVE);
        // log holds [uri] from the pick and null from the cancel, and nothing from the repeated
        // result.
        assertEquals(Arrays.asList(List.of(uri), null), log);
    }

    @Test
    public void x5FileUploadToBothCallbacks() {
        ChromeClient c = x5();
        Uri uri = Uri.parse("content://files/2");
        // The X5 client takes both the array callback of onShowFileChooser and the single-Uri
        // callback of openFileChooser. Each pick reaches its own callback, and x5ValueCallback is
        // cleared afterwards.
        c.onShowFileChooser(a.x5WebView, (com.tencent.smtt.sdk.ValueCallback<Uri[]>) v -> log.add(Arrays.asList(v)), null);
        pickFile(uri);
        c.openFileChooser((com.tencent.smtt.sdk.ValueCallback<Uri>) log::add, "", "");
        pickFile(uri);
        assertEquals(List.of(List.of(uri), uri), log);
        assertNull(a.x5ValueCallback);
    }

    /**
     * With the bar shown and the page hidden, progress 100 sets the bar to 100 and, within 300 ms,
     * hides the bar and shows the page. A received title goes into the address bar.
     */
    private void checkProgressAndTitle(IntConsumer progress, Consumer<String> title, ProgressBar bar, View page) {
        bar.setVisibility(VISIBLE);
        page.setVisibility(GONE);
        progress.accept(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(100, bar.getProgress());
        assertEquals(GONE, bar.getVisibility());
        assertEquals(VISIBLE, page.getVisibility());
        title.accept("Title");
        assertEquals("Title", a.urlInput.getText().toString());
    }

    @Test
    public void systemProgressAndTitleReachBarAndAddressBar() {
        CustomChromeClient c = sys();
        // loadState starts at 95, as after the fake progress that BrowserTest watches reach 95.
        c.host.loadState = 95;
        checkProgressAndTitle(p -> c.onProgressChanged(a.systemWebView, p), t -> c.onReceivedTitle(a.systemWebView, t),
                c.host.progressBar, a.systemWebView);
    }

    @Test
    public void x5ProgressAndTitleReachBarAndAddressBar() {
        ChromeClient c = x5();
        c.host.loadState = 95;
        checkProgressAndTitle(p -> c.onProgressChanged(a.x5WebView, p), t -> c.onReceivedTitle(a.x5WebView, t),
                c.host.progressBar, a.x5WebView);
    }
}
