/*
 * A button listener that ends an X5 page's JavaScript dialog by answering its JsResult.
 */
package app.web;

import android.content.DialogInterface;

import com.tencent.smtt.export.external.interfaces.JsResult;

/** Answers an X5 page's dialog: an odd code confirms, an even one cancels. */
public final class JsResultListener implements DialogInterface.OnClickListener {
    public final JsResult result;
    public final int code;

    public JsResultListener(JsResult result, int code) {
        this.result = result;
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // For example, codes 1 and 3 confirm while 0 and 2 cancel. A negative odd code gives -1
        // here and so cancels.
        if (code % 2 == 1) {
            result.confirm();
        } else {
            result.cancel();
        }
    }
}
