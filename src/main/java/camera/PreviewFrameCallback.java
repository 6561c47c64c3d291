/*
 * A one-shot preview callback. When a handler is set, the next frame goes to it as a message with
 * code what, the preview width and height as arg1 and arg2, and the frame bytes as obj. The
 * handler is then cleared, so later frames are dropped until the decoder re-arms it.
 */
package camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands one preview frame with the preview size to the waiting handler.
 */
public final class PreviewFrameCallback implements Camera.PreviewCallback {

    public Handler handler;
    public int what;

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        if (handler != null) {
            // Needs CameraManager.instance with a resolution already filled by openDriver.
            final Point size = CameraManager.instance.resolution.previewResolution;
            handler.obtainMessage(what, size.x, size.y, data).sendToTarget();
            handler = null;
        }
    }
}
