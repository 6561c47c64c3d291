/*
 * Listens to FileDownloader events for a transfer whose ActionClickListener holds the
 * BrowserActivity in its second field. Completed, paused and error transfers all reset the buttons
 * through ended. A completed transfer also shows its target path through ConfigHelper.showToast.
 * Pending, progress and warn events are ignored.
 */
package app.ui;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import app.bootstrap.BrowserActivity;
import app.dispatch.ActionClickListener;
import app.web2.ConfigHelper;

/** Gives the start button back when a transfer ends, and tells where a finished one went. */
public final class TransferProgressCallback extends FileDownloadListener {
    public final ActionClickListener listener;

    public TransferProgressCallback(ActionClickListener listener) {
        this.listener = listener;
    }

    private void ended() {
        // second must be the BrowserActivity, or this cast throws.
        BrowserActivity activity = (BrowserActivity) listener.second;
        activity.startButton.setEnabled(true);
        activity.stopButton.setEnabled(false);
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        ended();
        // Runs after ended, so the buttons are already reset when the path is shown.
        ConfigHelper.showToast((BrowserActivity) listener.second, task.getTargetFilePath());
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        ended();
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        ended();
    }

    @Override
    protected void warn(BaseDownloadTask task) {
    }
}
