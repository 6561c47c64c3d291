/*
 * Shows a plain message dialog whose only button is OK with no listener, so the button just closes
 * it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;

public final class DialogUtils {
    public static void showMessage(Context context, String text) {
        new AlertDialog.Builder(context).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }
}
