/*
 * Collects a dialog's text and listeners in public fields; show builds an AlertDialog from them.
 * Set the fields before calling show.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

/** An AlertDialog with a title, an HTML body and two buttons. */
public final class InfoDialog {
    public final Context context;
    public String message;
    public String htmlText;
    public String positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public String negativeText;
    public DialogInterface.OnClickListener negativeListener;

    public InfoDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // message becomes the title and htmlText, parsed as legacy HTML, becomes the body.
        new AlertDialog.Builder(context)
                .setTitle(message)
                .setMessage(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }
}
