/*
 * A web view that stops its parents from taking touch gestures, except for moves whose press began
 * in the left fifth of the screen, and that reports exact horizontal scroll limits.
 * dispatchTouchEvent first hands every event to an optional listener set through
 * setOnTouchListenerWebview, records the raw x of each press, and on each move decides whether the
 * parent may intercept. decodeText is a static helper that unpacks Base64 text carrying a
 * separator and simple escape sequences.
 */
package app.browser.core.webview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import app.web2.ConfigHelper;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;

import app.bootstrap.BrowserActivity;
import app.browser.core.web.BaseWebView;

public class ScrollTouchWebView extends BaseWebView {
    /**
     * Raw screen x of the last ACTION_DOWN, checked against the left-edge threshold on each move.
     */
    public float downX;
    /**
     * Extra listener that sees each event before normal dispatch; its return value is ignored.
     */
    public View.OnTouchListener touchListener;

    public ScrollTouchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker();
    }

    @Override
    public final boolean canScrollHorizontally(int direction) {
        // Scrollable distance is range minus extent: range 1000 and extent 400 give 600, so a
        // right scroll is possible while offset is below 599 and a left one while it is above 0;
        // content that fits gives 0 and blocks both.
        int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0)
            return false;
        if (direction < 0)
            return (offset > 0);
        return (offset < range - 1);
    }

    // Returns the unescaped part after the separator, or the input itself if it cannot be decoded
    public static String decodeText(String text) {
        String payload;
        try {
            byte[] bytes = Base64.decode(text, 0);
            Locale.getDefault();
            String str = new String(bytes);
            marker();
            logStub("\ue7c8f\u0101", "\ue7c8f\u0101");
            // The separator is used as a regex; if it is absent, parts[1] throws and the catch
            // returns the original text.
            String[] parts = str.split("\ue7c8f\u0101");
            Calendar.getInstance();
            payload = parts[1];
        } catch (Exception exception) {
            marker();
            return text;
        }
        Executors.defaultThreadFactory();
        marker();
        ViewConfiguration.getLongPressTimeout();
        marker();
        logStub("'", "'");
        // Escapes are handled in order: \' becomes a quote, \n a newline, and \r is removed.
        String unescaped = payload.replace("\\'", "'");
        Resources.getSystem();
        marker();
        logStub("\\n", "\\n");
        marker();
        String withNewlines = unescaped.replace("\\n", "\n");
        SystemClock.elapsedRealtime();
        marker();
        marker();
        VelocityTracker.obtain();
        String result = withNewlines.replace("\\r", "");
        Thread.currentThread();
        marker();
        return result;
    }

    public static void logStub(String first, String second) {
    }

    public static String marker() {
        return "aj9kps6qdy0jb6h5jk8j57ss1krlop8up6jwl0xg0s";
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        marker();
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Every event first asks the parents not to intercept; moves may relax this below.
        requestDisallowInterceptTouchEvent(true);
        if (this.touchListener != null)
            this.touchListener.onTouch(this, event);
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_MOVE) {
                // A move that started in the left fifth of the screen may be taken by the parent
                boolean disallow;
                // With screenWidth 1080 the threshold is 216 px, so a press at x 100 lets the
                // parent take the move, while one at x 500 keeps it here.
                if (this.downX < ConfigHelper.screenWidth * 1.0F / 5.0F) {
                    disallow = false;
                } else {
                    disallow = true;
                }
                requestDisallowInterceptTouchEvent(disallow);
            }
        } else {
            event.getRawY();
            // Raw coordinates are screen-relative, matching screenWidth.
            this.downX = event.getRawX();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        marker();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Stores the listener that dispatchTouchEvent calls; the view's own OnTouchListener is not
     * replaced.
     */
    public void setOnTouchListenerWebview(View.OnTouchListener listener) {
        this.touchListener = listener;
        marker();
    }

    public void setParent(int i) {
        marker();
    }

    public void setWebViewPage(BrowserActivity browserActivity) {
        marker();
    }
}
