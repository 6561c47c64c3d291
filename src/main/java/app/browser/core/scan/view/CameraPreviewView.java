/*
 * Draws the scanner overlay. The decode thread calls addPoint, which queues a point and asks for a
 * redraw. onDraw then runs on the UI thread, paints CameraManager's framing rect and each queued
 * point, and empties the queue. The points list is the only state shared between the two threads,
 * and it is guarded by its own lock.
 */
package app.browser.core.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

import camera.CameraManager;

/**
 * Draws the framing rect over the camera preview and the points the decoder found in it.
 */
public final class CameraPreviewView extends View {

    private final Paint paint = new Paint();
    private final List<ResultPoint> points = new ArrayList<>();

    public CameraPreviewView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    // Called on the decode thread
    public void addPoint(final ResultPoint point) {
        synchronized (points) {
            points.add(point);
        }
        // postInvalidate is used because this runs off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final Rect frame = CameraManager.instance.getFramingRect();
        // With no framing rect, nothing is drawn and queued points are kept for a later draw.
        if (frame == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(Color.GREEN);
        canvas.drawRect(frame, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        synchronized (points) {
            // Points are in the decoder's crop of the preview: scale them onto the frame
            final Rect crop = CameraManager.instance.framingRect;
            for (final ResultPoint point : points) {
                // For example, with a frame width of 600, a crop width of 300 and a point x of
                // 100, the circle is drawn at frame.left + 200.
                canvas.drawCircle(frame.left + point.getX() * frame.width() / crop.width(),
                                  frame.top + point.getY() * frame.height() / crop.height(), 6f, paint);
            }
            // Points are cleared after drawing, so each one shows in only one frame.
            points.clear();
        }
    }
}
