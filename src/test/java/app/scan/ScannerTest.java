/*
 * Robolectric tests of CameraActivity and the decode path behind it. open() builds the activity,
 * whose onResume throws, then fires surfaceCreated itself. That opens the camera, starts the
 * preview, and has the capture handler start its decode thread and arm the preview callback. Tests
 * push synthetic NV21 frames through the shadow camera, or a picked picture through a stub media
 * provider. Decoded text comes back as ScanEvents on EventBus, which onScan collects.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.browser.core.scan.activity.CameraActivity;
import app.scan.decode.CaptureHandler;
import camera.CameraManager;
import camera.CameraReflect;
import camera.PreviewFrameCallback;
import com.webbrowser.R;
import event.ScanEvent;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Preview size the shadow camera's parameters report, as screenOpensAndStartsTheDecoder
     * checks; frames built by frame() use it.
     */
    private static final int PW = 640;
    private static final int PH = 480;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ScanEvents received through EventBus, in arrival order.
     */
    private final List<ScanEvent> events = new ArrayList<>();
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Subscribe
    public void onScan(ScanEvent event) {
        events.add(event);
    }

    // The media store as the host answers it: the path of the picture for the column asked for
    public static class MediaProvider extends ContentProvider {
        /**
         * The file path every query returns, set by pick() before the provider is registered.
         */
        static String path;
        /**
         * Selection arguments of the last query, so a test can see which document id the activity
         * asked for.
         */
        static String[] args;

        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with one row holding path; the projection is expected to name a single
         * column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MediaProvider.args = args;
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Both are static and survive from the previous test; clearing them forces a fresh camera
        // and manager.
        CameraManager.instance = null;
        CameraManager.camera = null;
        // Registered so that ScanEvents posted by the activity land in events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // A test that already paused leaves captureHandler null, so pausing again is skipped;
        // pausing stops the decode thread and releases the camera.
        if (activity != null && activity.captureHandler != null) {
            controller.pause();
        }
    }

    // Starts the screen as the host does; onResume stops at its ringer-mode call, then the surface comes
    private CameraActivity open() {
        controller = Robolectric.buildActivity(CameraActivity.class);
        // the hidden service name is empty: the system gives no service for it, so onResume ends in an NPE
        assertNull(RuntimeEnvironment.getApplication().getSystemService(""));
        // setup fails in onResume, but the controller still holds the created activity.
        assertThrows(NullPointerException.class, controller::setup);
        activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        // The fake holder doesn't call its callbacks, so surfaceCreated is fired here to open the
        // camera and start decoding.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return activity;
    }

    private static BitMatrix qr(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    // An NV21 preview frame: white, with the code (if any) in the middle of the luminance plane
    private static byte[] frame(BitMatrix code) {
        // NV21 is the luminance plane plus half as many bytes of chroma: 640x480 gives 307200 +
        // 153600 = 460800 bytes. Only the luminance part is filled white (255); chroma stays 0.
        byte[] data = new byte[PW * PH * 3 / 2];
        Arrays.fill(data, 0, PW * PH, (byte) 255);
        if (code != null) {
            // A 200-pixel code starts at x0 = (640 - 200) / 2 = 220 and y0 = (480 - 200) / 2 =
            // 140; dark modules are written as 0.
            int x0 = (PW - code.getWidth()) / 2;
            int y0 = (PH - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        data[(y0 + y) * PW + x0 + x] = 0;
                    }
                }
            }
        }
        return data;
    }

    /**
     * Decoding runs on its own thread and posts results to the main looper. So this drains the
     * looper and sleeps 10 ms, up to 1000 times (about ten seconds), then fails if the condition
     * still doesn't hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void screenOpensAndStartsTheDecoder() {
        CameraActivity a = open();
        // resumed stays false because onResume threw before its end.
        assertFalse(a.resumed);
        assertEquals("Close", ((TextView) a.cameraLayout.getChildAt(0)).getText().toString());
        assertEquals("Flash", ((TextView) a.flashLayout.getChildAt(0)).getText().toString());
        assertEquals("Album", a.hintView.getText().toString());
        assertNotNull(a.previewView);

        CameraManager cm = CameraManager.instance;
        // After surfaceCreated, the preview runs with NV21 frames. The decode thread is alive and
        // owns the handler the preview callback is armed with under R.id.decode, and auto focus
        // has been requested.
        assertTrue(cm.previewing);
        assertTrue(shadowOf(CameraManager.camera).isPreviewing());
        assertEquals(ImageFormat.NV21, cm.resolution.format);
        assertEquals(PW, cm.resolution.previewResolution.x);
        assertTrue(a.captureHandler.decodeThread.isAlive());
        assertSame(a.captureHandler.decodeThread.handler, cm.previewCallback.handler);
        assertEquals(R.id.decode, cm.previewCallback.what);
        assertTrue(shadowOf(CameraManager.camera).hasRequestedAutoFocus());
    }

    @Test
    public void qrFrameIsDecodedAndPosted() throws Exception {
        CameraActivity a = open();
        // The QR frame is decoded on the decode thread; the activity posts one ScanEvent with code
        // 33221 and the text, then finishes.
        shadowOf(CameraManager.camera).invokePreviewCallback(frame(qr("http://example.com/scan", 200)));
        waitFor(a::isFinishing);
        assertEquals(1, events.size());
        assertEquals(33221, events.get(0).code);
        assertEquals("http://example.com/scan", events.get(0).text);
        // the decoder's crop of the preview, from the screen's framing rect
        assertNotNull(CameraManager.instance.framingRect);
    }

    @Test
    public void emptyFrameFailsAndRequestsAnotherOne() throws Exception {
        CameraActivity a = open();
        PreviewFrameCallback callback = CameraManager.instance.previewCallback;
        Camera camera = CameraManager.camera;
        // Delivering a frame disarms the callback at once. When the decode fails, the callback is
        // armed again with the decode thread's handler and the capture handler's state is 1, with
        // no event and the screen still open.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertNull(callback.handler);
        waitFor(() -> callback.handler != null);
        assertSame(a.captureHandler.decodeThread.handler, callback.handler);
        assertEquals(1, a.captureHandler.state);
        assertFalse(a.isFinishing());
        assertTrue(events.isEmpty());

        // auto focus comes back to the capture handler a while later and asks again
        CaptureHandler capture = a.captureHandler;
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The auto focus callback clears its handler when it fires; after its 1500 ms delay, the
        // capture handler asks for another focus and sets itself back.
        assertNull(CameraManager.instance.autoFocusCallback.captureHandler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertSame(capture, CameraManager.instance.autoFocusCallback.captureHandler);
    }

    @Test
    public void unsupportedPreviewFormatThrows() {
        CameraActivity a = open();
        // A JPEG format makes the decoder reject the frame. handleMessage is called directly on
        // the test thread so the exception can be caught; its message ends with the format number,
        // a slash and the format name.
        CameraManager.instance.resolution.format = ImageFormat.JPEG;
        CameraManager.instance.resolution.formatName = "jpeg";
        Message msg = Message.obtain(a.captureHandler.decodeThread.handler, R.id.decode, PW, PH, frame(null));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> a.captureHandler.decodeThread.handler.handleMessage(msg));
        assertTrue(e.getMessage().endsWith(ImageFormat.JPEG + "/jpeg"));
    }

    @Test
    public void flashTurnsOnAndOff() {
        CameraActivity a = open();
        // Each click toggles flashOn and the background drawable; turning the flash off sets flash
        // mode "off".
        a.flashLayout.performClick();
        assertTrue(a.flashOn);
        assertEquals(R.drawable.flash_on, shadowOf(a.flashLayout.getBackground()).getCreatedFromResId());
        // the flash mode for on is hidden (empty)
        assertEquals("", CameraManager.camera.getParameters().getFlashMode());
        a.flashLayout.performClick();
        assertFalse(a.flashOn);
        assertEquals(R.drawable.flash_off, shadowOf(a.flashLayout.getBackground()).getCreatedFromResId());
        assertEquals("off", CameraManager.camera.getParameters().getFlashMode());
    }

    /**
     * Draws a 300x300 white PNG with the code's 200x200 matrix at offset 50 and serves it from a
     * stub media provider under authority media. It then opens the picker through the hint view
     * and answers it with a media document URI.
     */
    private void pick(BitMatrix code) throws Exception {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // A pixel (x, y) inside 50..249 shows module (x - 50, y - 50), so pixel (50, 50)
                // is the code's top-left module; everything outside stays white.
                boolean dark = code != null && x >= 50 && y >= 50 && x < 250 && y < 250 && code.get(x - 50, y - 50);
                image.setRGB(x, y, dark ? 0 : 0xffffff);
            }
        }
        File file = tmp.newFile("picture.png");
        ImageIO.write(image, "png", file);
        MediaProvider.path = file.getPath();
        Robolectric.buildContentProvider(MediaProvider.class).create("media");

        open().hintView.performClick();
        // The picker is started for a result with request code 100.
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Intent data = new Intent().setData(DocumentsContract.buildDocumentUri(
                "com.android.providers.media.documents", "image:7"));
        // The document id after "image:", here 7, reaches the media query as its selection
        // argument, and the path the provider returns becomes selectedPath.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), Activity.RESULT_OK, data);
        assertEquals("7", MediaProvider.args[0]);
        assertEquals(file.getPath(), activity.selectedPath);
        // A progress dialog covers the decoding of the picture; waiting until it closes means the
        // decode has ended.
        waitFor(() -> !activity.progressDialog.isShowing());
    }

    @Test
    public void pickedPictureIsDecoded() throws Exception {
        pick(qr("picked text", 200));
        waitFor(activity::isFinishing);
        assertEquals("picked text", events.get(0).text);
        assertEquals(33221, events.get(0).code);
    }

    @Test
    public void pickedPictureWithoutCodeLeavesScreenOpen() throws Exception {
        pick(null);
        // With no code in the picture, the screen stays open and nothing is posted.
        assertFalse(activity.isFinishing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void closeAndPauseReleaseTheCamera() throws Exception {
        CameraActivity a = open();
        // The flash is turned on first, so the release path must also turn it off.
        a.flashLayout.performClick();
        Camera camera = CameraManager.camera;
        Thread decodeThread = a.captureHandler.decodeThread;
        a.cameraLayout.performClick();
        assertTrue(a.isFinishing());
        // Pausing turns the flash off, drops the capture handler, stops the decode thread,
        // releases the camera, clears the static camera and marks the preview stopped.
        controller.pause();
        assertFalse(a.flashOn);
        assertNull(a.captureHandler);
        assertFalse(decodeThread.isAlive());
        assertNull(CameraManager.camera);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(CameraManager.instance.previewing);
        // no hidden hardware service here: the flashlight call is not made
        assertNull(CameraReflect.target);
        assertNull(CameraReflect.method);
    }
}
