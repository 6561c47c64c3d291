/*
 * Copies each animated progress value into the host, where loadState is later read by
 * ProgressAnimatorListener.
 */
package app.web;

import android.animation.ValueAnimator;

/** Puts the animated value in the host's load state and progress bar: kind 0 WebViewController, 1 WebViewController2. */
public final class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object host;

    public ProgressUpdateListener(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animators are built with ValueAnimator.ofInt, so the value is an Integer.
        int value = (Integer) animation.getAnimatedValue();
        if (kind == 0) {
            WebViewController controller = (WebViewController) host;
            // Written on every frame, so at the end loadState holds the last value shown.
            controller.loadState = value;
            controller.progressBar.setProgress(value);
        } else {
            WebViewController2 controller = (WebViewController2) host;
            controller.loadState = value;
            controller.progressBar.setProgress(value);
        }
    }
}
