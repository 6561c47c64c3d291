/*
 * A button listener that ends a system WebView JavaScript dialog by answering its JsResult.
 */
package app.web;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** Answers a page's dialog: an odd code confirms, an even one cancels. */
public final class JsDialogListener implements DialogInterface.OnClickListener {
    public final JsResult result;
    public final int code;

    public JsDialogListener(JsResult result, int code) {
        this.result = result;
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // For example, codes 1 and 3 confirm while 0 and 2 cancel. A negative odd code gives -1,
        // so it cancels.
        if (code % 2 == 1) {
            result.confirm();
        } else {
            result.cancel();
        }
    }
}
