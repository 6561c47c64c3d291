/*
 * On a touch down or up, asks focus for the view it was built with, which need not be the view
 * touched, when that view hasn't got it. It returns false so the touched view still handles the
 * event itself; moves and other actions pass through untouched.
 */
package touch;

import android.view.MotionEvent;
import android.view.View;

/** Gives the view focus when it is touched. */
public final class TouchDispatchListener implements View.OnTouchListener {
    public final int code;
    public final View view;

    public TouchDispatchListener(int code, View view) {
        this.code = code;
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !view.hasFocus()) {
            view.requestFocus();
        }
        return false;
    }
}
