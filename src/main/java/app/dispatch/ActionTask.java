/*
 * Packs one deferred job into a Runnable. code picks the job, owner is the context or activity it
 * acts on, and arg is its input. run casts owner and arg according to the code, so each code needs
 * the matching types or run throws ClassCastException. Code 12 decodes on whatever thread runs the
 * task and returns to the UI thread to dismiss the dialog and finish.
 */
package app.dispatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.greenrobot.eventbus.EventBus;

import app.browser.core.scan.activity.CameraActivity;
import event.ScanEvent;

/**
 * Runs by code: 10 grants a page's permission request, 11 an X5 page's, 12 decodes the picked
 * picture, 13 shows a long toast.
 */
public final class ActionTask implements Runnable {
    public final Object owner;
    public final Object arg;
    public final int code;

    public ActionTask(Object owner, int code, Object arg) {
        this.owner = owner;
        this.code = code;
        this.arg = arg;
    }

    /**
     * Same as the first constructor with the order of arg and code swapped.
     */
    public ActionTask(Object owner, Object arg, int code) {
        this(owner, code, arg);
    }

    /**
     * Leaves arg null, which suits code 12 because it reads its input from the activity.
     */
    public ActionTask(int code, Object owner) {
        this(owner, code, null);
    }

    @Override
    public void run() {
        switch (code) {
            case 10: {
                android.webkit.PermissionRequest request = (android.webkit.PermissionRequest) arg;
                // Grants every resource the page asked for, with no check.
                request.grant(request.getResources());
                break;
            }
            case 11: {
                com.tencent.smtt.export.external.interfaces.PermissionRequest request =
                        (com.tencent.smtt.export.external.interfaces.PermissionRequest) arg;
                request.grant(request.getResources());
                break;
            }
            case 12: {
                CameraActivity activity = (CameraActivity) owner;
                Result result = null;
                // decodeFile gives null for a missing or unreadable file; result then stays null.
                Bitmap bitmap = BitmapFactory.decodeFile(activity.selectedPath);
                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // One int per pixel, e.g. a 1000 by 800 picture needs 800000 ints.
                    int[] pixels = new int[width * height];
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    try {
                        // A reader with no hints tries its default formats. Any decode failure is
                        // swallowed, which leaves result null.
                        result = new MultiFormatReader().decode(
                                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
                    } catch (Exception ignored) {
                    }
                }
                // Copied into a final local so the UI-thread lambda can capture it.
                Result found = result;
                activity.runOnUiThread(() -> {
                    activity.progressDialog.dismiss();
                    // When nothing is found, the dialog closes but the activity stays open.
                    if (found != null) {
                        // 33221 is the code BrowserActivity.onScanEvent accepts before loading the
                        // text as a URL.
                        ScanEvent event = new ScanEvent(33221);
                        event.text = found.getText();
                        EventBus.getDefault().post(event);
                        activity.finish();
                    }
                });
                break;
            }
            default:
                // Covers code 13 and any unknown code. owner must be a Context and arg a String.
                Toast.makeText((Context) owner, (String) arg, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
