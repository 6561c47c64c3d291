/*
 * Runs on the decode thread's looper and turns each raw preview frame into a single decode
 * attempt. A decode message carries the frame bytes, with the width in arg1 and the height in
 * arg2. The luminance plane is rotated clockwise, cropped to the framing rectangle scaled into
 * preview coordinates, binarized and passed to the ZXing reader. The outcome goes back to the
 * activity's capture handler as decode_succeeded, carrying a grayscale bitmap of the cropped area
 * in its bundle, or as decode_failed. A quit message stops this thread's looper.
 */
package app.scan.decode;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import java.util.Hashtable;

import app.scanner.R;

import com.google.zxing.Result;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;

import com.google.zxing.BinaryBitmap;

import camera.CameraManager;
import camera.CameraResolution;
import com.google.zxing.PlanarYUVLuminanceSource;

import com.google.zxing.common.HybridBinarizer;

import app.bootstrap.StringDecoder;
import app.browser.core.scan.activity.CameraActivity;

/**
 * Handler that decodes preview frames on the decode thread.
 */
public final class DecodeHandler extends Handler {

    public static String filler() {
        return "phay8noqt3kfj75c1n9pymznz1wxg1";
    }

    public static void consume(final String token, final String result) {
    }

    // Base64-decodes the data, takes its second segment and unescapes it; returns the input when that fails.
    public static String decodeSegment(final String data) {
        final String segment;
        try {
            final String decoded = new String(Base64.decode(data, 0));
            segment = decoded.split("ca\u0103")[1];
        } catch (final Exception e) {
            return data;
        }
        return segment.replace("\\'", "'").replace("\\n", "\n").replace("\\r", "");
    }

    public final CameraActivity activity;
    /**
     * A single reader is reused for every frame; the hints are set once here and the reader is
     * reset after each attempt.
     */
    public final MultiFormatReader multiFormatReader;

    public DecodeHandler(final CameraActivity activity,
                         final Hashtable hints) {
        this.multiFormatReader = new MultiFormatReader();
        this.multiFormatReader.setHints(hints);
        this.activity = activity;
        DecodeHandler.filler();
    }

    @Override
    public void handleMessage(final Message message) {
        switch (message.what) {
            case R.id.decode: {
                byte[] data = (byte[]) message.obj;
                // arg1 and arg2 give the frame's width and height as delivered; after the rotation
                // below, their roles swap.
                final int pw = message.arg1;
                final int ph = message.arg2;
                final MultiFormatReader mfr = this.multiFormatReader;

                final long current = System.currentTimeMillis();
                // Rotate the byte array clockwise
                final int dl = data.length;
                // The copy is the same length as the input, but only the first pw*ph bytes are
                // written, so any bytes after the luminance plane stay zero.
                final byte[] newdata = new byte[dl];
                for (int y = 0; y < ph; y++) {
                    for (int x = 0; x < pw; x++) {
                        // Source pixel (x, y) lands in row x, column ph-1-y of a ph-wide image;
                        // with pw=4 and ph=3, pixel (0,0) goes to index 2 and pixel (3,2) to index
                        // 9.
                        newdata[x * ph + ph - y - 1] = data[x + y * pw];
                    }
                }
                // Compute the framing rect in preview coordinates once
                final CameraManager ins = CameraManager.instance;
                Rect rect = ins.framingRect;
                final CameraResolution cr = ins.resolution;
                // The scaled rectangle is cached on CameraManager, so the screen-to-preview
                // conversion runs only for the first frame and later frames reuse it.
                if (rect == null) {
                    rect = ins.getFramingRect();
                    final Rect scrRect = new Rect(rect);
                    final Point cameraResolution = cr.previewResolution;
                    final Point screenResolution = cr.screenResolution;
                    // With preview 1280x720 and screen 1080x1920, left 180 becomes 180*720/1080 =
                    // 120 and top 480 becomes 480*1280/1920 = 320; integer division truncates.
                    scrRect.left = scrRect.left * cameraResolution.y / screenResolution.x;
                    scrRect.right = scrRect.right * cameraResolution.y / screenResolution.x;
                    scrRect.top = scrRect.top * cameraResolution.x / screenResolution.y;
                    scrRect.bottom = scrRect.bottom * cameraResolution.x / screenResolution.y;
                    ins.framingRect = scrRect;
                }
                rect = ins.framingRect;
                final PlanarYUVLuminanceSource planarYUVSource;
                final int format = cr.format;
                final String formatName = cr.formatName;
                if (format == PixelFormat.YCbCr_422_SP || format == PixelFormat.YCbCr_420_SP) {
                    // ph and pw are passed as width and height to match the rotated buffer; a crop
                    // rectangle that does not fit inside it makes ZXing throw.
                    planarYUVSource = new PlanarYUVLuminanceSource(newdata, ph, pw, rect.left, rect.top,
                                                          rect.width(), rect.height(), false);
                } else {
                    DecodeHandler.filler();
                    final String supportedFormatName = StringDecoder.decodeString(DecodeHandler.decodeSegment("x5jDvMSFY2HEg1ltWEVrY2VjN3ArSXhJTjVkWFkwTWpCd3g1enVuNGpFZzJOa3hKTT1jYcSDw7plxIU="));
                    // Any other format is accepted only when its name equals one decoded string;
                    // anything else throws, with the numeric format and the name appended.
                    if (supportedFormatName.equals(formatName)) {
                        planarYUVSource = new PlanarYUVLuminanceSource(newdata, ph, pw, rect.left, rect.top,
                                                              rect.width(), rect.height(), false);
                    } else {
                        DecodeHandler.filler();
                        final String unsupportedFormatMessage = StringDecoder.decodeString(DecodeHandler.decodeSegment("7p+Iw7nEh2NhxIN3N3JIbXNTVHg1enVuNGpFZzFWdWMzVndjRzl5ZEdWa0lIQnBZM1IxY21VZ1ptOXliV0YwT2lESG5PNmZpTVNEWmNlYXhKVT1jYcSDxavHlMSH"));
                        throw new IllegalArgumentException(unsupportedFormatMessage + format + '/' + formatName);
                    }
                }
                final HybridBinarizer b = new HybridBinarizer(planarYUVSource);
                final BinaryBitmap binaryBitmap = new BinaryBitmap(b);
                Result rawResult = null;
                try {
                    // A ReaderException only means no code was found in this frame; reset runs
                    // either way so that no reader state carries over to the next frame.
                    rawResult = mfr.decodeWithState(binaryBitmap);
                } catch (final ReaderException ignored) {
                } finally {
                    mfr.reset();
                }

                final CameraActivity act = this.activity;
                final Message hm;
                if (rawResult != null) {
                    // The Result travels in obj, which is where CaptureHandler's decode_succeeded
                    // case reads it.
                    hm = Message.obtain(act.captureHandler, R.id.decode_succeeded, rawResult);
                    final Bundle bundle = new Bundle();
                    final int w = planarYUVSource.getWidth();
                    final int h = planarYUVSource.getHeight();
                    // Builds one opaque gray ARGB pixel per luminance byte, so v=0x80 gives
                    // 0xFF808080.
                    final int[] pi = new int[w * h];
                    final byte[] pixels = planarYUVSource.getMatrix();
                    final int ct = w;
                    int s = 0;
                    for (int i = 0; i < h; i++) {
                        final int o = i * w;
                        for (int j = 0; j < w; j++) {
                            // Masking with 0xff turns the signed byte into 0..255 before it is
                            // copied into R, G and B.
                            final int v = pixels[s + j] & 0xff;
                            final int rgb = 0xff000000 | (0x00010101 * v);
                            pi[o + j] = rgb;
                        }
                        // getMatrix returns the cropped area row by row, w bytes per row, so the
                        // source offset advances by w for each row.
                        s += ct;
                    }
                    final Bitmap bit = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    bit.setPixels(pi, 0, w, 0, 0, w, h);
                    DecodeHandler.filler();
                    final String barcodeBitmapKey = StringDecoder.decodeString(DecodeHandler.decodeSegment("ZcO6xIljYcSDWXU2ZmlNU0J4NXp1bjRqRWcySmhjbU52WkdWZlltbDBiV0Z3eDV6dW40akVnMkhIbHNTRGNhxIPHmmPEiQ=="));
                    bundle.putParcelable(barcodeBitmapKey, bit);
                    hm.setData(bundle);
                } else {
                    hm = Message.obtain(act.captureHandler, R.id.decode_failed);
                }
                hm.sendToTarget();
                break;
            }
            case R.id.quit: {
                // Ends Looper.loop in DecodeThread.run, which lets the thread finish.
                Looper.myLooper().quit();
                break;
            }
        }
        DecodeHandler.filler();
    }
}
