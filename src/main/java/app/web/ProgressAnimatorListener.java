/*
 * Runs when a progress animation ends or is cancelled. It hides the host's bar only when the last
 * value written to loadState is 100.
 */
package app.web;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ProgressBar;

/** Hides the host's progress bar once it reached 100: kind 0 WebViewController, 1 WebViewController2. */
public final class ProgressAnimatorListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object host;

    public ProgressAnimatorListener(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        int loadState;
        ProgressBar progressBar;
        // Any kind other than 0 is treated as a WebViewController2 host.
        if (kind == 0) {
            loadState = ((WebViewController) host).loadState;
            progressBar = ((WebViewController) host).progressBar;
        } else {
            loadState = ((WebViewController2) host).loadState;
            progressBar = ((WebViewController2) host).progressBar;
        }
        // A cancelled animation also arrives here. For example, one stopped at 70 leaves the bar
        // visible.
        if (loadState == 100) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
