/*
 * Robolectric tests that drive a fresh BrowserActivity through its download paths: the JavaScript
 * bridge saving data URLs, the bottom transfer panel fetching from a local HTTP server, the
 * long-press image menu on both web views, and the click and focus relay listeners. startApp
 * builds a new activity before each test. cleanUp resets the static AppConfig fields, frees any
 * held server response, stops the server and pool, and deletes every file that appeared in the
 * working folder since `before` was captured. The two latches let the test thread and the "/slow"
 * handler wait on each other.
 */
package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.widget.SearchView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import action.ActionHandler;
import app.bootstrap.BrowserActivity;
import app.config.AppConfig;
import app.dispatch.ActionClickListener;
import app.dispatch.ToolbarHost;
import app.dispatch.UrlFocusListener;
import app.web2.ConfigHelper;
import com.webbrowser.R;

/** Downloads: data URLs from the page, the transfer panel, the image menu, copying text, relays. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * The payload is eight fixed bytes; the first test expects the saved file to hold exactly
     * those 8 bytes and be typed image/png even though the page calls it page.txt.
     */
    private static final String PNG = "data:image/png;base64,"
            + Base64.getEncoder().encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
    /** What the working folder (the hidden storage paths resolve there) held before the test. */
    private final List<String> before = Arrays.asList(new File(".").list());
    /**
     * Holds the "/slow" response halfway; both the test and cleanUp count it down, and the
     * handler's await also gives up after five seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once "/slow" has sent its first bytes, so the test presses stop only while the
     * transfer is in flight.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    /**
     * Runs the HTTP exchanges; shutdownNow in cleanUp interrupts any handler still blocked.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private BrowserActivity a;

    @Before
    public void startApp() {
        a = Robolectric.buildActivity(BrowserActivity.class).setup().get();
    }

    @After
    public void cleanUp() {
        // Static fields outlive a single test, and some tests change them, so they are restored
        // for the next one.
        AppConfig.enabled = true;
        AppConfig.preferences = null;
        // Released before stopping the server so a handler paused on "/slow" can finish instead of
        // waiting out its timeout.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
        pool.shutdownNow();
        // Only top-level names are compared; anything new is removed with all its contents.
        for (File f : new File(".").listFiles()) {
            if (!before.contains(f.getName())) {
                delete(f);
            }
        }
    }

    /**
     * Depth-first: children go before their parent because File.delete fails on a non-empty
     * directory; listFiles gives null for a plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The page hands a data URL to the bridge; the message of the dialog shown, or null. */
    private String save(String dataUrl, String name) {
        // Reset first so a dialog from an earlier call is not mistaken for this one; null then
        // means no dialog was shown.
        ShadowAlertDialog.reset();
        ((JsBridge) shadowOf(a.systemWebView).getJavascriptInterface("")).down(dataUrl, name);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private String serve() throws Exception {
        // Port 0 lets the system choose a free port, which the return value reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            // Body "picture bytes" is 13 bytes. "/slow" sends bytes 0 to 3, flushes, waits on
            // release, then sends the other 9; every other path sends all 13 at once.
            boolean slow = ex.getRequestURI().getPath().equals("/slow");
            byte[] body = "picture bytes".getBytes();
            int head = slow ? 4 : body.length;
            // The declared length is always the full 13 bytes, and "/gone" still gets its body,
            // just with status 404.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/gone") ? 404 : 200, body.length);
            ex.getResponseBody().write(body, 0, head);
            ex.getResponseBody().flush();
            try {
                if (slow) {
                    slowAsked.countDown();
                    release.await(5, TimeUnit.SECONDS);
                }
                ex.getResponseBody().write(body, head, body.length - head);
            } catch (Exception stopped) {
                // the client went away
            }
            ex.close();
        });
        server.start();
        // Creates and starts the download library's service in-process so downloads launched by
        // the activity have a service to run on.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The first started activity with this action, looking at all of them. */
    private Intent started(String action) {
        // Drains the whole queue of started intents so later calls see only new ones, keeping the
        // first match; with a chooser then a view queued, started(ACTION_VIEW) returns the view
        // and leaves the queue empty.
        Intent found = null;
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            found = found == null && action.equals(i.getAction()) ? i : found;
        }
        return found;
    }

    private static void loopUntil(BooleanSupplier done, int rounds) throws InterruptedException {
        // Each round advances the main looper 10 ms and sleeps 10 ms of real time so background
        // download threads can post back; 500 rounds wait at least five real seconds.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void bridgeSavesDataUrlRenamedByItsBytesAndOpensIt() throws Exception {
        grantStorage();
        String message = save(PNG, "page.txt");
        Intent view = started(Intent.ACTION_VIEW);
        File saved = new File(view.getData().getPath());
        assertEquals("image/png", view.getType());
        // The success message names the file as saved, not the name the page gave.
        assertEquals(a.getString(R.string.d8nl, saved.getName()), message);
        assertEquals(8, Files.readAllBytes(saved.toPath()).length);
        // Nothing is written under the page's own name.
        assertFalse(new File("page.txt").exists());
    }

    @Test
    public void bridgeShowsOnlyADialogForNameLeavingFolderOrNoName() {
        grantStorage();
        // Each rejected case shows a dialog with an empty message: a name leaving the folder, an
        // unrecognised type with no name, and a valid type with no name.
        assertEquals("", save(PNG, "../page.png"));
        // delete returning false shows no file was written one folder up.
        assertFalse(new File("../page.png").delete());
        assertEquals("", save("data:x-none/x-none;base64,AAAA", ""));
        assertEquals("", save(PNG, ""));
        assertNull(started(Intent.ACTION_VIEW));
    }

    @Test
    public void bridgeWithoutPermissionAsksForItAndSavesNothing() {
        // Null means no dialog at all; the only effect is the permission request.
        assertNull(save(PNG, "page.png"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(new File("page.png").exists());
        assertNull(started(Intent.ACTION_VIEW));
    }

    @Test
    public void panelDownloadsThenStopPausesAndThirdButtonCloses() throws Exception {
        String url = serve();
        // While a transfer runs the panel is visible with start disabled and stop enabled;
        // completion swaps the two.
        ConfigHelper.setupPanel(a, url + "/picture.png");
        assertEquals(View.VISIBLE, a.bottomBar.getVisibility());
        assertFalse(a.startButton.isEnabled());
        assertTrue(a.stopButton.isEnabled());
        loopUntil(() -> a.startButton.isEnabled(), 500);
        assertFalse(a.stopButton.isEnabled());
        // The completion toast's text is the path of the saved file.
        File got = new File(ShadowToast.getTextOfLatestToast());
        assertEquals("picture bytes", new String(Files.readAllBytes(got.toPath())));

        ConfigHelper.setupPanel(a, url + "/slow");
        assertTrue(slowAsked.await(5, TimeUnit.SECONDS));
        a.stopButton.performClick();
        // Stop pauses and re-enables start immediately, without waiting for the transfer to end.
        assertTrue(a.startButton.isEnabled());
        assertFalse(a.stopButton.isEnabled());
        release.countDown();
        // After release, the paused transfer gets up to 100 rounds to post a toast; the count
        // staying at 1 shows it posts none.
        loopUntil(() -> ShadowToast.shownToastCount() > 1, 100);
        assertEquals(1, ShadowToast.shownToastCount());

        a.thirdButton.performClick();
        assertEquals(View.GONE, a.bottomBar.getVisibility());
    }

    private boolean handled;

    private AlertDialog longPress(WebView view, int type, String url) {
        ShadowAlertDialog.reset();
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        // Records whether the listener consumed the press; the returned dialog is the one this
        // press opened, or null.
        handled = shadowOf(view).getOnLongClickListener().onLongClick(view);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void imageMenuCopiesOpensSharesAndSaves() throws Exception {
        grantStorage();
        String url = "http://127.0.0.1/p.png";
        WebView x5Inner = (WebView) a.x5WebView.getView();
        AlertDialog menu = longPress(a.systemWebView, 5, url);
        // Four items: 0 downloads into the panel, 1 copies the URL, 2 loads it, 3 shares it
        // through a chooser.
        assertEquals(4, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(1);
        assertFalse(menu.isShowing());
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // A press on the inner view of x5WebView still loads the URL into systemWebView.
        shadowOf(longPress(x5Inner, 8, url)).clickOnItem(2);
        assertEquals(url, shadowOf(a.systemWebView).getLastLoadedUrl());

        shadowOf(longPress(a.systemWebView, 8, url)).clickOnItem(3);
        Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));

        String gone = serve() + "/gone";
        // A 404 download still shows the panel and ends with start re-enabled, but posts no toast.
        shadowOf(longPress(x5Inner, 5, gone)).clickOnItem(0);
        assertEquals(View.VISIBLE, a.bottomBar.getVisibility());
        assertTrue(a.stopButton.isEnabled());
        loopUntil(() -> a.startButton.isEnabled(), 500);
        assertFalse(a.stopButton.isEnabled());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void longPressOpensNoMenuOffPictureWithoutPermissionOrWhenMenuOff() {
        // Without storage permission, a press on an image opens no menu, is not consumed, and
        // requests the permission.
        assertNull(longPress(a.systemWebView, 5, "http://127.0.0.1/p.png"));
        assertFalse(handled);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage();
        // Hit type 7 opens no menu and is not consumed, while types 5 and 8 do open it.
        assertNull(longPress(a.systemWebView, 7, "http://127.0.0.1/"));
        assertFalse(handled);
        // With the menu disabled, presses are consumed on both web views but open no dialog.
        AppConfig.enabled = false;
        assertNull(longPress(a.systemWebView, 5, "http://127.0.0.1/p.png"));
        assertTrue(handled);
        assertNull(longPress((WebView) a.x5WebView.getView(), 8, "http://127.0.0.1/p.png"));
        assertTrue(handled);
    }

    @Test
    public void copyingTextEndsAtHiddenClipboardServiceName() {
        a.urlInput.setText("copy me");
        ActionClickListener copy = new ActionClickListener(a, a.urlInput);
        // The click is expected to throw NullPointerException, and the clipboard is still empty
        // afterwards.
        assertThrows(NullPointerException.class, () -> copy.onClick(a.urlInput));
        assertFalse(((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    private final List<MenuItem> selected = new ArrayList<>();

    private ToolbarHost host(boolean withCallback, boolean enabled) {
        ToolbarHost host = new ToolbarHost();
        host.anchor = a.urlInput;
        host.menuData = "Home";
        host.menuEnabled = enabled;
        // Every call on the proxy casts args[1] to MenuItem, so it suits onMenuItemSelected(int,
        // MenuItem); a call with other arguments would fail the cast.
        host.menuCallback = !withCallback ? null : (Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[] {Window.Callback.class},
                (p, m, args) -> selected.add((MenuItem) args[1]));
        return host;
    }

    @Test
    public void relaysRunHandlerMenuItemAndSearchFocus() throws Exception {
        int[] ran = {0};
        // The handler is called once per click.
        new ActionClickListener(a, (ActionHandler) () -> ran[0]++, 0).onClick(a.startButton);
        assertEquals(1, ran[0]);

        new ActionClickListener(host(true, true)).onClick(a.startButton);
        // The relayed item carries android.R.id.home and takes its title from menuData.
        assertEquals(android.R.id.home, selected.get(0).getItemId());
        assertEquals("Home", selected.get(0).getTitle());

        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        // allocateInstance makes a SearchView without running any constructor, so no context or
        // layout is needed; only its focus listener is set.
        SearchView search = (SearchView) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, SearchView.class);
        List<Object> focus = new ArrayList<>();
        search.setOnQueryTextFocusChangeListener((v, has) -> focus.addAll(Arrays.asList(v, has)));
        // The focus change reaches the SearchView's listener with the SearchView, not urlInput, as
        // the source view.
        new UrlFocusListener(search, 0).onFocusChange(a.urlInput, true);
        assertEquals(Arrays.asList(search, true), focus);
    }

    @Test
    public void menuRelayDropsClickWithoutCallbackOrWhenDisabled() {
        // With no callback, or with the menu disabled, the click reaches nothing.
        new ActionClickListener(host(false, true)).onClick(a.startButton);
        new ActionClickListener(host(true, false)).onClick(a.startButton);
        assertTrue(selected.isEmpty());
    }
}
