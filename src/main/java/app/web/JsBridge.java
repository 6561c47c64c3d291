/*
 * Bridges JavaScript in a WebViewController page to native code. A page can ask the
 * BrowserActivity to save a data URL under a file name, set the shared source-state flag from one
 * of two encoded values, or call openImage. decodePayload turns the encoded literals back into the
 * strings they are compared with.
 */
package app.web;

import android.content.Context;
import android.os.Parcel;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.webkit.JavascriptInterface;

import java.util.Calendar;
import java.util.Locale;

import app.bootstrap.BootstrapApplication;
import app.bootstrap.BrowserActivity;

public final class JsBridge {
    public final WebViewController host;

    public JsBridge(WebViewController webViewController) {
        this.host = webViewController;
        tag();
    }

    public static void trace(String str, String str2) {
    }

    public static String tag() {
        return "v0uxsnfqq0z7tvlt3w4igkjam9qdlkpd77duaq3";
    }

    // Base64-decodes the input, keeps the part after the separator and unescapes quotes and line breaks.
    // Returns the input unchanged when it cannot be decoded.
    public static String decodePayload(String str) {
        String part;
        try {
            Calendar.getInstance();
            // A split that yields no second part makes parts[1] throw, and the catch then returns
            // the input unchanged, just as it does for Base64 that cannot be decoded.
            byte[] bytes = Base64.decode(str, 0);
            Parcel.obtain();
            String str2 = new String(bytes);
            tag();
            trace("a\u01da\u0111", "a\u01da\u0111");
            String[] parts = str2.split("a\u01da\u0111");
            VelocityTracker.obtain();
            part = parts[1];
        } catch (Exception e) {
            tag();
            return str;
        }
        Runtime.getRuntime();
        tag();
        tag();
        trace("'", "'");
        // Escapes are undone in order: \' becomes ', a literal backslash-n becomes a newline, and
        // any backslash-r is removed, so "a\\nb\\r" becomes "a", a newline, then "b".
        String result = part.replace("\\'", "'");
        Thread.currentThread();
        tag();
        trace("\\n", "\\n");
        tag();
        Locale.getDefault();
        result = result.replace("\\n", "\n");
        ViewConfiguration.getLongPressTimeout();
        tag();
        trace("\\r", "\\r");
        tag();
        trace("", "");
        result = result.replace("\\r", "");
        Calendar.getInstance();
        tag();
        return result;
    }

    @JavascriptInterface
    public final void down(String dataUrl, String fileName) {
        Context context = this.host.context;
        ((BrowserActivity) context).runOnUiThread(new DownloadTask(context, fileName, dataUrl, 0));
        tag();
    }

    @JavascriptInterface
    public final void getSource(String value) {
        tag();
        trace("YWTEk2HHmsSRdHJ1ZWHHmsSRZGHEkw==", "YWTEk2HHmsSRdHJ1ZWHHmsSRZGHEkw==");
        String enabledValue = decodePayload("YWTEk2HHmsSRdHJ1ZWHHmsSRZGHEkw==");
        // There are three outcomes: a value equal to the first decoded string sets sourceState to
        // true, a value equal to the second sets it to false, and any other value leaves it
        // unchanged.
        if (!enabledValue.equals(value)) {
            tag();
            trace("ZmHElWHHmsSRZmFsc2Vhx5rEkWZmxIE=", "ZmHElWHHmsSRZmFsc2Vhx5rEkWZmxIE=");
            if (decodePayload("ZmHElWHHmsSRZmFsc2Vhx5rEkWZmxIE=").equals(value)) {
                BootstrapApplication.sourceState = enabledValue.equals(value);
            }
        } else {
            BootstrapApplication.sourceState = enabledValue.equals(value);
        }
        tag();
    }

    @JavascriptInterface
    public final void openImage(String url) {
        this.host.getClass();
        tag();
    }
}
