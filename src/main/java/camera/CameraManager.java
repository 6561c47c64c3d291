/*
 * Opens the device camera if none is open, shows its preview on the given surface and records the
 * screen size, preview size and preview format in a CameraResolution, but only the first time. The
 * camera and the current manager are static, so the frame callback can read the preview size
 * through CameraManager.instance. The two callbacks built here are armed by their users with a
 * handler and a message code. openDriver must have run before getFramingRect gives a rectangle.
 */
package camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Opens the camera and keeps what the scanner needs to know about it.
 */
public final class CameraManager {

    /**
     * PreviewFrameCallback reads the preview size through this, so it must point at a manager with
     * a filled resolution before frames arrive.
     */
    public static CameraManager instance;
    /**
     * Shared across managers; openDriver reuses it while it is non-null, and ScannerTest clears it
     * between tests.
     */
    public static Camera camera;

    public final Context context;
    public final PreviewFrameCallback previewCallback;
    public final AutoFocusCallback autoFocusCallback;
    public final boolean usingOneShot;
    public boolean previewing;
    // The framing rect in preview coordinates, worked out by the decoder
    public Rect framingRect;
    public CameraResolution resolution;

    public CameraManager(final Context context) {
        this.context = context;
        this.usingOneShot = true;
        this.previewCallback = new PreviewFrameCallback();
        this.autoFocusCallback = new AutoFocusCallback();
    }

    public void openDriver(final SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
        }
        camera.setPreviewDisplay(holder);
        // Filled once: later openDriver calls keep the first sizes and format even if the display
        // has changed.
        if (resolution == null) {
            final Camera.Parameters parameters = camera.getParameters();
            final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final Point screen = new Point();
            display.getSize(screen);
            final Camera.Size size = parameters.getPreviewSize();
            final CameraResolution res = new CameraResolution();
            res.screenResolution = screen;
            res.previewResolution = new Point(size.width, size.height);
            res.format = parameters.getPreviewFormat();
            // The raw preview-format parameter string, kept beside the numeric format; ScannerTest
            // expects a decoder error message ending in format/formatName.
            res.formatName = parameters.get("preview-format");
            resolution = res;
        }
    }

    // A centred square in screen coordinates; null until the camera has been opened
    public Rect getFramingRect() {
        if (resolution == null) {
            return null;
        }
        final Point screen = resolution.screenResolution;
        // Three quarters of the shorter side, centred: on a 1080x1920 screen the side is 810, left
        // is 135 and top is 555, giving the rect (135, 555, 945, 1365). Integer division rounds
        // down, so an odd margin leaves the square one pixel nearer the top-left.
        final int side = Math.min(screen.x, screen.y) * 3 / 4;
        final int left = (screen.x - side) / 2;
        final int top = (screen.y - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
