/*
 * Forwards each finished auto focus to captureHandler as a message with code what and the boxed
 * success flag, delayed by a fixed interval, then clears captureHandler. The owner must set
 * captureHandler, and what, again before each focus, or the next result is dropped.
 */
package camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Asks the capture handler for the next auto focus a while after this one ends.
 */
public final class AutoFocusCallback implements Camera.AutoFocusCallback {

    /**
     * Delay added before the handler sees the result; ScannerTest idles the main looper exactly
     * 1500 ms before checking that the capture handler re-armed this callback.
     */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    public Handler captureHandler;
    public int what;

    @Override
    public void onAutoFocus(final boolean success, final Camera camera) {
        if (captureHandler != null) {
            captureHandler.sendMessageDelayed(captureHandler.obtainMessage(what, success), AUTO_FOCUS_INTERVAL_MS);
            // Clearing allows one message per arming: a second onAutoFocus before re-arming sends
            // nothing.
            captureHandler = null;
        }
    }
}
