/*
 * Routes a view click to one of four actions picked by the integer code fixed at construction.
 * Code 0 runs an ActionHandler, and code 1 forwards a home menu item to a toolbar host's window
 * callback. Code 2 starts a file download and flips the activity's start and stop buttons, and any
 * other code copies an EditText's text to the clipboard and shows a toast. The untyped fields
 * first and second hold whatever objects the chosen branch casts them to, so a code paired with
 * the wrong objects fails with ClassCastException only when clicked.
 */
package app.dispatch;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Resources;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Collections;
import java.util.concurrent.Executors;

import action.ActionHandler;
import app.bootstrap.BrowserActivity;
import app.bootstrap.StringDecoder;
import app.ui.TransferProgressCallback;
import androidx.appcompat.view.menu.ActionMenuItem;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Meaning depends on code: an ActionHandler for 0, the prebuilt ActionMenuItem for 1, the
     * download URL String for 2, and an Activity otherwise.
     */
    public final Object first;
    /**
     * Not read by code 0; a ToolbarHost for 1, a BrowserActivity for 2, and an EditText otherwise.
     */
    public final Object second;
    public final int code;

    public ActionClickListener(Activity context, EditText editText) {
        // Code 3 matches no case label, so clicks take the default clipboard branch.
        this.code = 3;
        this.first = context;
        this.second = editText;
        tag();
    }
    /**
     * The menu item is built once from the anchor's context and the host's menu data, so every
     * click delivers the same ActionMenuItem instance.
     */
    public ActionClickListener(ToolbarHost toolbarHost) {
        this.code =  1;
        this.second = toolbarHost;
        this.first = new ActionMenuItem(toolbarHost.anchor.getContext(), 0, android.R.id.home, 0, 0, toolbarHost.menuData);
        tag();
    }
    /**
     * The caller picks the branch, and the callback lands in second while the object lands in
     * first, so code 2 needs a BrowserActivity callback and a URL String object.
     */
    public ActionClickListener(KeyEvent.Callback callback, Object object, int code) {
        this.code = code;
        this.second = callback;
        this.first = object;
        tag();
    }

    @Override
    public final void onClick(View view) {
        int action = this.code;
        Object secondValue = this.second;
        Object firstValue = this.first;
        // Each branch casts the copied locals to its own types and returns, so no case falls
        // through.
        switch (action) {
            case 0:
                ((ActionHandler) firstValue).onAction();
                tag();
                return;
            case 1:
                ToolbarHost host = (ToolbarHost) secondValue;
                Window.Callback callback = host.menuCallback;
                // With no callback set, or with the menu disabled, the click is dropped silently.
                if (callback != null && host.menuEnabled) {
                    // The callback receives the options-panel feature id and the item built in the
                    // constructor, whose item id is android.R.id.home.
                    callback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, (ActionMenuItem) firstValue);
                }
                tag();
                return;
            case 2:
                String url = (String) firstValue;
                BaseDownloadTask task = FileDownloader.getImpl().create(url);
                tag();
                Collections.emptySet();
                // The true flag makes FileDownloader treat the decoded path as a directory rather
                // than a full file path.
                task.setPath(StringDecoder.decodeString(decodeText("x5jHmMSDw7rDucSBN3ArSXc3bkVqY2VjN3ArSXhJTXZjMlJqWVhKa0wxQnBZM1IxY21Weng1enVuNGpFZzhXclk4U1DDusO5xIHHlmTEgw==")), true);
                // Progress callbacks come at most every 300 ms, and the speed figure refreshes at
                // most every 400 ms.
                task.setCallbackProgressMinInterval(300);
                task.setMinIntervalUpdateSpeed(400);
                task.setListener(new TransferProgressCallback(this));
                task.start();
                // The buttons change only after start() returns.
                BrowserActivity activity = (BrowserActivity) secondValue;
                activity.startButton.setEnabled(false);
                activity.stopButton.setEnabled(true);
                tag();
                return;
            default:
                Activity context = (Activity) firstValue;
                tag();
                trace("xavun4jEh8O6w7nEgXg1VEhsTVNSeDV6dW40akVnMk5zYVhCaWIyRnlaTWVjN3ArSXhJUEZxMkxFa3c9PcO6w7nEgceWw7zEhw==", "xavun4jEh8O6w7nEgXg1VEhsTVNSeDV6dW40akVnMk5zYVhCaWIyRnlaTWVjN3ArSXhJUEZxMkxFa3c9PcO6w7nEgceWw7zEhw==");
                // If the named service is not a ClipboardManager, the cast throws before anything
                // is copied.
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(StringDecoder.decodeString(decodeText("xavun4jEh8O6w7nEgXg1VEhsTVNSeDV6dW40akVnMk5zYVhCaWIyRnlaTWVjN3ArSXhJUEZxMkxFa3c9PcO6w7nEgceWw7zEhw==")));
                EditText editText = (EditText) secondValue;
                // Both the clip label and the content are the field's current text, so an empty
                // field copies an empty clip.
                clipboardManager.setPrimaryClip(ClipData.newPlainText(editText.getText(), editText.getText()));
                tag();
                // The toast is shown only after setPrimaryClip returns, so it never appears if
                // copying throws.
                Toast.makeText(context, StringDecoder.decodeString(decodeText("w7zFq8SJw7rDucSBWkdQRWs4ZWM3cCtJeElQbW5McmxtYWpub0lIbHQ3TG51NC9taTdmb3RKM2xpTERsaWFybGlJZm1uYi9Ibk82ZmlNU0RaY2VXeEpVPcO6w7nEgcecx5jEiQ==")), Toast.LENGTH_SHORT).show();
                tag();
                return;
        }
    }

    /**
     * Has an empty body, so calls to it only evaluate their arguments.
     */
    public static void trace(String label, String value) {
    }

    /**
     * Returns a fixed string, and every caller in this class discards it.
     */
    public static String tag() {
        return "a0m1rm6mwttz9pqk6ezvzagpxxlso8dl4rh1";
    }

    // Base64-decodes the input, keeps the part after the first marker and unescapes it
    public static String decodeText(String encoded) {
        String payload;
        try {
            Executors.defaultThreadFactory();
            // Flag 0 is Base64.DEFAULT, and malformed input throws IllegalArgumentException, which
            // the catch turns into returning the input unchanged.
            byte[] decoded = Base64.decode(encoded, 0);
            Resources.getSystem();
            String text = new String(decoded);
            tag();
            String[] parts = text.split("úùā");
            System.currentTimeMillis();
            // Only the segment between the first and second marker is kept. With no marker, parts
            // has one element, indexing 1 throws, and the input comes back as is.
            payload = parts[1];
        } catch (Exception e) {
            tag();
            return encoded;
        }
        System.nanoTime();
        tag();
        trace("\\'", "\\'");
        tag();
        trace("'", "'");
        // Unescaping runs \' first, then \n, then strips \r, so the payload it\'s\nok becomes
        // it's, a newline, and ok.
        String unescapedQuotes = payload.replace("\\'", "'");
        Collections.emptyList();
        tag();
        trace("\\n", "\\n");
        tag();
        trace("\n", "\n");
        String unescapedNewlines = unescapedQuotes.replace("\\n", "\n");
        Executors.defaultThreadFactory();
        tag();
        Collections.emptyList();
        tag();
        trace("", "");
        String result = unescapedNewlines.replace("\\r", "");
        Executors.defaultThreadFactory();
        tag();
        return result;
    }
}
