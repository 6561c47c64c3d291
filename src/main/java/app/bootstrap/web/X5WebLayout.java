/*
 * A plain FrameLayout type; BrowserActivity.loadUrl checks it with instanceof to tell when the X5
 * page is current.
 */
package app.bootstrap.web;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The layout that holds the X5 page. */
public class X5WebLayout extends FrameLayout {
    public X5WebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
