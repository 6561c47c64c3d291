/*
 * An X5 WebView subclass that adds only the inflation constructor taking a context and attributes.
 */
package app.browser.core.web;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

public class BaseWebView extends WebView {
    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
