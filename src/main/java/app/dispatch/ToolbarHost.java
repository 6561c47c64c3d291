/*
 * A plain holder for a toolbar's anchor view, menu text, window callback and enabled flag, with no
 * behavior.
 */
package app.dispatch;

import android.view.View;
import android.view.Window;

/** The toolbar that hands its menu item to a window callback. */
public class ToolbarHost {
    public View anchor;
    public CharSequence menuData;
    public Window.Callback menuCallback;
    public boolean menuEnabled;
}
