/*
 * Waits three seconds on its own thread, then has the popup dismissed.
 */
package app.web;

import android.os.Handler;
import android.os.Looper;
import android.widget.PopupWindow;

/** Closes the popup on the UI thread after a short wait. */
public final class PopupTimerThread extends Thread {
    public final PopupWindow popup;

    public PopupTimerThread(PopupWindow popup) {
        this.popup = popup;
    }

    @Override
    public void run() {
        try {
            // An interrupt cuts the wait short, and the popup is dismissed at once.
            Thread.sleep(3000L);
        } catch (InterruptedException ignored) {
        }
        // Posted to the main looper, because the popup must be dismissed on the UI thread.
        new Handler(Looper.getMainLooper()).post(popup::dismiss);
    }
}
