/*
 * Runs ZXing decoding on its own looper thread. The constructor builds the reader hints: the
 * requested formats, or the three default format groups when none are given, the optional
 * character set, and the result-point callback. run() creates the DecodeHandler with those hints,
 * releases the latch and then loops. Callers must wait on the latch before reading handler,
 * because handler is only assigned inside run.
 */
package app.scan.decode;

import android.os.Looper;
import android.util.Base64;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import com.google.zxing.DecodeHintType;

import viewfinder.ResultPointCallback;

import app.browser.core.scan.activity.CameraActivity;

public final class DecodeThread extends Thread {

    public static String filler() {
        return "w5klg1kmonag52suvb7";
    }

    public static void consume(final String token, final String result) {
    }

    // Base64-decodes the data, takes its second segment and unescapes it; returns the input when that fails.
    public static String decodeSegment(final String data) {
        final String segment;
        try {
            final String decoded = new String(Base64.decode(data, 0));
            segment = decoded.split("\u00fc\u00fa\u010b")[1];
        } catch (final Exception e) {
            return data;
        }
        return segment.replace("\\'", "'").replace("\\n", "\n").replace("\\r", "");
    }

    public final CameraActivity activity;
    public final Hashtable hints;
    /**
     * Written on this thread inside run(); other threads should read it only after latch.await
     * returns.
     */
    public DecodeHandler handler;
    public final CountDownLatch latch;

    public DecodeThread(final CameraActivity activity,
                        Vector decodeFormats,
                        final String characterSet,
                        final ResultPointCallback resultPointCallback) {

        this.activity = activity;
        // A count of one, released exactly once when the handler exists.
        this.latch = new CountDownLatch(1);
        this.hints = new Hashtable<>(3);

        // A null list and an empty list both fall back to all three default groups.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            final Vector fmts = new Vector<>();
            fmts.addAll(DecodeFormatGroups.firstGroup);
            fmts.addAll(DecodeFormatGroups.secondGroup);
            fmts.addAll(DecodeFormatGroups.thirdGroup);
            decodeFormats = fmts;
        }
        this.hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        if (characterSet != null) {
            this.hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }

        this.hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);

        DecodeThread.filler();
    }

    @Override
    public void run() {
        Looper.prepare();
        this.handler = new DecodeHandler(this.activity, this.hints);
        // Counting down after handler is assigned means any thread returning from await sees the
        // non-null handler.
        this.latch.countDown();
        Looper.loop();
        DecodeThread.filler();
    }
}
