/*
 * Plain holder filled by CameraManager.openDriver: screen size, preview size, and the preview
 * format as a number and as its parameter string.
 */
package camera;

import android.graphics.Point;

public final class CameraResolution {

    public Point screenResolution;
    public Point previewResolution;
    public int format;
    public String formatName;
}
