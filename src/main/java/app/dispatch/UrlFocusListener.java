/*
 * Reacts to focus changes in one of two ways chosen by code. Code 0 treats owner as a SearchView
 * and reflectively forwards the event to the query-text focus listener that SearchView holds in a
 * private field. Any other code treats owner as a BrowserActivity. There, gaining focus clears the
 * URL box when the active page has a URL, while losing focus refills the box with the shortened
 * page title and hides the soft keyboard. Whether currentView is an X5WebLayout decides which web
 * view supplies the URL and title.
 */
package app.dispatch;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.Executors;

import app.bootstrap.BrowserActivity;
import app.bootstrap.StringDecoder;
import app.bootstrap.web.X5WebLayout;

public final class UrlFocusListener implements android.view.View.OnFocusChangeListener {
    /**
     * A SearchView for code 0 and a BrowserActivity for every other code; it is cast on each focus
     * change, so a mismatch throws there.
     */
    public final KeyEvent.Callback owner;
    public final int code;

    public UrlFocusListener(KeyEvent.Callback callback, int code) {
        this.code = code;
        this.owner = callback;

        tag();
    }


    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        boolean hasUrl;

        switch (this.code) {
            case 0:
                SearchView view = ((SearchView) owner);
                View.OnFocusChangeListener onFocusChangeListener;
                try {
                    // The private field is looked up by name at run time, and if it is absent or
                    // access fails, the catch leaves the listener null and the event is dropped.
                    Field field = SearchView.class.getDeclaredField("mOnQueryTextFocusChangeListener");
                    field.setAccessible(true);
                    onFocusChangeListener = (View.OnFocusChangeListener) field.get(view);
                } catch (ReflectiveOperationException e) {
                    onFocusChangeListener = null;
                }
                if (onFocusChangeListener != null) {
                    // The SearchView itself, not the focused child v, is passed as the view.
                    onFocusChangeListener.onFocusChange(view, hasFocus);
                }

                break;

            default:
                BrowserActivity browserActivity = (BrowserActivity) owner;
                ViewGroup viewGroup = browserActivity.currentView;
                // With no current page view, focus changes do nothing.
                if (viewGroup != null) {
                    if (hasFocus) {
                        if (viewGroup instanceof X5WebLayout) {
                            // With a null URL, the box keeps its contents on focus.
                            hasUrl = browserActivity.x5WebView.getUrl() != null;
                        } else {
                            hasUrl = browserActivity.systemWebView.getUrl() != null;
                        }
                        if (hasUrl) {
                            TextView textView = browserActivity.urlInput;
                            tag();
                            Executors.defaultThreadFactory();
                            textView.setText("");
                        }
                    } else {
                        String title = viewGroup instanceof X5WebLayout ? browserActivity.x5WebView.getTitle() : browserActivity.systemWebView.getTitle();
                        TextView textView = browserActivity.urlInput;
                        // Titles over 14 chars are cut to their first 14 plus "...", so a 20-char
                        // title becomes 17 chars while a title of exactly 14 stays whole. A null
                        // title skips this check and goes to setText as is.
                        if (title != null && title.length() > 14) {
                            String prefix = String.valueOf(title.subSequence(0, 14));
                            tag();
                            trace("...", "...");
                            title = prefix + "...";
                        }
                        textView.setText(title);

                        tag();
                        // The keyboard is then hidden through the window token of the view losing
                        // focus, with flag 0 adding no hide conditions.
                        System.currentTimeMillis();
                        ((InputMethodManager) (browserActivity.getSystemService(StringDecoder.decodeString(decodeText("7p+IxavEjcO6ZMSNWm1IRWk4ZWM3cCtJeElOcGJuQjFkRjl0WlhSb2IyVEhuTzZmaU1TRFpNTzV4SXM9w7pkxI3HlMeWxI8=")))))
                                .hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
        }
        tag();
    }

    public static void trace(String label, String value) {
    }

    public static String tag() {
        return "h83btb2xefu";
    }

    // Base64-decodes the input, keeps the part after the first marker and unescapes it
    public static String decodeText(String encoded) {
        try {
            Runtime.getRuntime();
            byte[] decoded = Base64.decode(encoded, 0);

            Calendar.getInstance();
            String result = new String(decoded);

            tag();
            trace("údč", "údč");

            // Keeps only the text between the first and second marker, and a missing marker makes
            // index 1 throw, so the input is returned unchanged.
            String payload = result.split("údč")[1];
            SystemClock.elapsedRealtime();

            // Reassigning the parameter makes the unescaping below work on the payload, while the
            // catch still returns the original argument.
            encoded = payload;
        } catch (Exception e) {
            tag();
            return encoded;
        }
        tag();
        Executors.defaultThreadFactory();
        tag();
        trace("'", "'");
        // Unescaping follows a fixed order: \' becomes ', then \n becomes a newline, then \r is
        // removed.
        String text2 = encoded.replace("\\'", "'");
        ViewConfiguration.getPressedStateDuration();
        tag();
        trace("\\n", "\\n");
        tag();
        trace("\n", "\n");
        String result = text2.replace("\\n", "\n");
        Looper.getMainLooper();
        tag();
        Executors.defaultThreadFactory();
        tag();
        String result2 = result.replace("\\r", "");
        SystemClock.uptimeMillis();
        tag();
        return result2;
    }
}
