/*
 * Reacts to taps on the camera screen's controls, choosing behaviour by the action code fixed at
 * construction. Code 0 closes the camera activity, and code 1 flips its flash flag and then asks
 * it to apply the change. Any other value opens a chooser for an intent whose action, MIME type
 * and chooser title all come from decoded strings. The chooser is started for a result with
 * request code 100, so the activity's result handling must recognise that code.
 */
package app.scan.click;

import android.content.Intent;
import android.util.Base64;
import android.view.View;

import app.bootstrap.StringDecoder;
import app.browser.core.scan.activity.CameraActivity;

public final class ActionClickListener implements View.OnClickListener {

    public static String emptyString() {
        return "";
    }

    public static void consume(final String token, final String result) {
    }

    // Base64-decodes the data, takes its second segment and unescapes it; returns the input when that fails.
    public static String decodeSegment(final String data) {
        final String segment;
        try {
            final String decoded = new String(Base64.decode(data, 0));
            segment = decoded.split("")[1];
        } catch (final Exception e) {
            return data;
        }
        return segment.replace("\\'", "'").replace("", "\n").replace("", "");
    }

    public final CameraActivity activity;
    /**
     * Selects the branch in onClick; every value other than 0 and 1 falls to the chooser branch.
     */
    public final int action;

    public ActionClickListener(final CameraActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
        ActionClickListener.emptyString();
    }

    @Override
    public void onClick(final View v) {
        switch (action) {
            case 0: {
                this.activity.finish();
                ActionClickListener.emptyString();
                break;
            }
            case 1: {
                // The flag is inverted before toggleFlash is called, so toggleFlash sees the
                // already updated value.
                this.activity.flashOn = !this.activity.flashOn;
                this.activity.toggleFlash();
                ActionClickListener.emptyString();
                break;
            }
            default: {
                ActionClickListener.emptyString();
                final String action = StringDecoder.decodeString(ActionClickListener.decodeSegment(""));
                final Intent picIntent = new Intent(action);
                ActionClickListener.emptyString();
                final String type = StringDecoder.decodeString(ActionClickListener.decodeSegment(""));
                picIntent.setType(type);
                ActionClickListener.emptyString();
                final String title = StringDecoder.decodeString(ActionClickListener.decodeSegment(""));
                // Request code 100 identifies this pick when the activity later receives its
                // result.
                this.activity.startActivityForResult(Intent.createChooser(picIntent, title), 100);
                ActionClickListener.emptyString();
                break;
            }
        }
    }
}
