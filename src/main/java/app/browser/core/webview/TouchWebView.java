/*
 * A plain WebView with the same touch handling as ScrollTouchWebView: presses record their raw x,
 * moves let the parent intercept only when the press began in the left fifth of the screen, and an
 * optional listener sees every event first. Its constructor also installs a TouchDispatchListener
 * as the view's own OnTouchListener, which the framework calls from super.dispatchTouchEvent, so
 * an event can reach both that listener and touchListener. decodeText unpacks Base64 text carrying
 * a separator and escape sequences.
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
import android.webkit.WebView;

import app.web2.ConfigHelper;

import touch.TouchDispatchListener;

import java.util.Calendar;
import java.util.concurrent.Executors;

import app.bootstrap.BrowserActivity;

public class TouchWebView extends WebView {

    /**
     * Raw screen x of the last ACTION_DOWN, read on each move to choose whether the parent may
     * intercept.
     */
    public float downX;
    public View.OnTouchListener touchListener;

    public TouchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // The dispatch listener gets code 2 and this view; it is separate from the touchListener
        // field.
        setOnTouchListener(new TouchDispatchListener(2, this));
        marker();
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

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Every event first asks the parents not to intercept; moves may relax this below.
        requestDisallowInterceptTouchEvent(true);
        if (touchListener != null) {
            touchListener.onTouch(this, event);
        }
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_MOVE) {
                // A move that started in the left fifth of the screen may be taken by the parent
                requestDisallowInterceptTouchEvent(!(this.downX < ConfigHelper.screenWidth * 1.0f / 5.0f));
            }
        } else {
            event.getRawY();
            this.downX = event.getRawX();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final boolean canScrollHorizontally(int i) {
        int computeHorizontalScrollOffset = computeHorizontalScrollOffset();
        // Scrollable distance is range minus extent: range 800 and extent 800 give 0, so neither
        // direction scrolls; range 1200 gives 400, and scrolling right stops once offset reaches
        // 399.
        int computeHorizontalScrollRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (computeHorizontalScrollRange == 0) {
            return false;
        }
        if (i < 0) {
            if (computeHorizontalScrollOffset > 0) {
                return true;
            }
            return false;
        } else if (computeHorizontalScrollOffset < computeHorizontalScrollRange - 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only dispatchTouchEvent reads this listener; the constructor's OnTouchListener stays in
     * place.
     */
    public void setOnTouchListenerWebview(OnTouchListener onTouchListenerWebview) {
        this.touchListener = onTouchListenerWebview;
        marker();
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        marker();
    }

    public void setWebViewPage(BrowserActivity browserActivity) {
        marker();
    }

    public void setParent(int i) {
        marker();
    }

    // Returns the unescaped part after the separator, or the input itself if it cannot be decoded
    public static String decodeText(String str) {
        String payload;
        try {
            Calendar.getInstance();
            byte[] bytes = Base64.decode(str, 0);
            Executors.defaultThreadFactory();
            String decodeString = new String(bytes);
            marker();
            logStub("ab\u0115", "ab\u0115");
            // The separator is used as a regex; if it is absent, split[1] throws and the catch
            // returns the original text.
            String[] split = decodeString.split("ab\u0115");
            System.nanoTime();
            payload = split[1];
        } catch (Exception e2) {
            marker();
            return str;
        }
        Thread.currentThread();
        marker();
        Resources.getSystem();
        marker();
        logStub("'", "'");
        // Escapes are handled in order: \' becomes a quote, \n a newline, and \r is removed.
        String unescaped = payload.replace("\\'", "'");
        SystemClock.elapsedRealtime();
        marker();
        logStub("\\n", "\\n");
        marker();
        logStub("\n", "\n");
        String withNewlines = unescaped.replace("\\n", "\n");
        VelocityTracker.obtain();
        marker();
        logStub("\\r", "\\r");
        marker();
        System.nanoTime();
        String result = withNewlines.replace("\\r", "");
        marker();
        return result;
    }

    public static String marker() {
        return "n4znskdygeneino9cwuqzrqvxip2xcp0";
    }

    public static void logStub(String str, String str2) {
    }
}
