/*
 * A dialog button for refusing geolocation; clicking it only dismisses the dialog.
 */
package app.web;

import android.content.DialogInterface;

public final class GeolocationDenyListener implements DialogInterface.OnClickListener {
    public final int code;
    public final ChromeClient client;

    public GeolocationDenyListener(int code, ChromeClient client) {
        this.code = code;
        this.client = client;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
