/*
 * Keeps the Activity it is built with in a public final field.
 */
package base;

import android.app.Activity;

public final class PermissionHelper {

    public final Activity activity;

    public PermissionHelper(final Activity activity) {
        this.activity = activity;
    }
}
