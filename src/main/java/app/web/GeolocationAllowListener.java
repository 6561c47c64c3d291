/*
 * A dialog button that grants geolocation to the stored origin through the X5 callback.
 */
package app.web;

import android.content.DialogInterface;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;

public final class GeolocationAllowListener implements DialogInterface.OnClickListener {
    public final ChromeClient client;
    public final GeolocationPermissionsCallback callback;
    public final String origin;

    public GeolocationAllowListener(ChromeClient client, GeolocationPermissionsCallback callback, String origin) {
        this.client = client;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Allows the request without keeping the decision, so the origin is not granted permission
        // for later requests.
        callback.invoke(origin, true, false);
    }
}
