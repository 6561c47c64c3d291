/*
 * Handles clicks on the transfer panel's buttons for BrowserActivity.
 */
package app.ui;

import android.view.View;

import com.liulishuo.filedownloader.FileDownloader;

import app.bootstrap.BrowserActivity;

/** The transfer panel's buttons: code 2 pauses the transfer, code 1 closes the panel. */
public final class NavClickListener implements View.OnClickListener {
    public final BrowserActivity activity;
    public final int code;

    public NavClickListener(BrowserActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View view) {
        // Every code other than 2 hides the bar, not only code 1.
        if (code == 2) {
            // Pauses every FileDownloader task, then re-enables start and disables stop so the
            // buttons match the paused state.
            FileDownloader.getImpl().pauseAll();
            activity.startButton.setEnabled(true);
            activity.stopButton.setEnabled(false);
        } else {
            activity.bottomBar.setVisibility(View.GONE);
        }
    }
}
