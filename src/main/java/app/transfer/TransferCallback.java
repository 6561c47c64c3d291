/*
 * Holds a default text zoom of 100 and sets the color of the browser window's status bar.
 */
package app.transfer;

import app.bootstrap.BrowserActivity;

public final class TransferCallback {
    public static int textZoom = 100;

    public static void applyStatusBarColor(BrowserActivity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
