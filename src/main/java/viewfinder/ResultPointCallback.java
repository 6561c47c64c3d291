/*
 * Receives each point the ZXing decoder reports as a possible result point and passes it unchanged
 * to the CameraPreviewView given at construction.
 */
package viewfinder;

import com.google.zxing.ResultPoint;

import app.browser.core.scan.view.CameraPreviewView;

/**
 * Hands the points the decoder finds to the preview view.
 */
public final class ResultPointCallback implements com.google.zxing.ResultPointCallback {

    public final CameraPreviewView view;

    public ResultPointCallback(final CameraPreviewView view) {
        this.view = view;
    }

    @Override
    public void foundPossibleResultPoint(final ResultPoint point) {
        view.addPoint(point);
    }
}
