/*
 * Drives the scanning loop through a small state value: 2 means idle and ready to start a cycle, 1
 * means frames are being handed to the decoder. The constructor starts the DecodeThread, starts
 * the camera preview if needed and calls requestDecode. requestDecode waits for the decode
 * thread's handler, points the camera's preview callback at it and starts autofocus. DecodeHandler
 * answers with decode_succeeded or decode_failed. A failure re-arms the preview callback; a
 * success vibrates if the activity is resumed, posts the text on the EventBus or shows a toast,
 * and closes the activity.
 */
package app.scan.decode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import event.ScanEvent;

import camera.AutoFocusCallback;
import camera.CameraManager;
import camera.PreviewFrameCallback;

import java.util.Vector;

import app.scanner.R;

import com.google.zxing.Result;

import org.greenrobot.eventbus.EventBus;

import viewfinder.ResultPointCallback;

import app.bootstrap.StringDecoder;
import app.browser.core.scan.activity.CameraActivity;

/**
 * Handles the messages that make up the capture state machine.
 */
public final class CaptureHandler extends Handler {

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

    public static void consume(final String token, final String result) {
    }

    public static String emptyString() {
        return "";
    }

    public final CameraActivity activity;

    public final DecodeThread decodeThread;

    /**
     * 2 lets requestDecode start a cycle and is set again after a success; 1 marks decoding in
     * progress and is set by requestDecode and decode_failed.
     */
    public int state;

    public CaptureHandler(final CameraActivity activity,
                          final Vector decodeFormats,
                          final String characterSet) {
        this.activity = activity;

        // start() has to run before requestDecode, because requestDecode blocks on the thread's
        // latch until the thread has created its handler.
        this.decodeThread = new DecodeThread(activity, decodeFormats, characterSet,
                                             new ResultPointCallback(activity.previewView));
        this.decodeThread.start();
        // At start up we should start trying to decode.
        this.state = 2;

        // Start the preview now
        final CameraManager cameraManager = CameraManager.instance;
        final Camera camera = CameraManager.camera;
        // With no camera open nothing is started here, and the camera null checks in requestDecode
        // then skip callback registration and autofocus as well.
        if (camera != null) {
            // Checking previewing keeps startPreview from being called twice; setting the flag
            // lets the previewing checks in requestDecode pass.
            if (!cameraManager.previewing) {
                camera.startPreview();
                cameraManager.previewing = true;
            }
        } else {
            cameraManager.getClass();
        }

        // Start ourselves capturing previews and decoding.
        this.requestDecode();
        CaptureHandler.emptyString();
    }

    public void requestDecode() {
        // Acts only when idle, so a restart_preview that arrives during a decode registers no
        // second callback and starts no extra autofocus.
        if (this.state == 2) {
            this.state = 1;
            final CameraManager cameraManager = CameraManager.instance;
            // Get the handler for decoding
            {
                final DecodeThread decodeThread = this.decodeThread;
                decodeThread.getClass();
                // Wait until DecodeHandler handler is created.
                try {
                    // An interrupt is swallowed and execution simply carries on without waiting
                    // any further.
                    decodeThread.latch.await();
                } catch (final InterruptedException ie) {
                }
            }
            final Handler handler = this.decodeThread.handler;
            final Camera camera = CameraManager.camera;
            if (camera != null) {
                if (cameraManager.previewing) {
                    // Camera preview is ready, set handler and msg to the callback object here.
                    final PreviewFrameCallback previewCallback = cameraManager.previewCallback;
                    // Each delivered preview frame then reaches the decode thread's handler as a
                    // decode message.
                    previewCallback.handler = handler;
                    previewCallback.what = R.id.decode;

                    // A one-shot callback delivers a single frame only, which is why decode_failed
                    // registers the callback again to get the next one.
                    if (cameraManager.usingOneShot) {
                        camera.setOneShotPreviewCallback(cameraManager.previewCallback);
                    } else {
                        camera.setPreviewCallback(cameraManager.previewCallback);
                    }
                }
            } else {
                cameraManager.getClass();
            }
            {
                // Do auto focus here
                final CameraManager cmgr = CameraManager.instance;
                final Camera c = CameraManager.camera;
                if (c != null) {
                    if (cmgr.previewing) {
                        final AutoFocusCallback afc = cmgr.autoFocusCallback;
                        // The callback is given this handler and the auto_focus code before
                        // focusing starts.
                        afc.captureHandler = this;
                        afc.what = R.id.auto_focus;
                        c.autoFocus(cmgr.autoFocusCallback);
                    }
                } else {
                    cmgr.getClass();
                }
            }
            {
                final View vv = this.activity.previewView;
                vv.getClass();
                // Requests a redraw of the preview view at the start of each decode cycle.
                vv.invalidate();
            }
        }
        CaptureHandler.emptyString();
    }

    @Override
    public void handleMessage(final Message message) {
        switch (message.what) {
            case R.id.restart_preview: {
                this.requestDecode();
                break;
            }
            case R.id.auto_focus: {
                // Refocusing continues only while decoding is in progress; once a success has set
                // state to 2, further auto_focus messages do nothing.
                if (this.state == 1) {
                    final CameraManager cameraManager = CameraManager.instance;
                    final Camera camera = CameraManager.camera;
                    if (camera != null) {
                        if (cameraManager.previewing) {
                            final AutoFocusCallback afc = cameraManager.autoFocusCallback;
                            afc.captureHandler = this;
                            afc.what = R.id.auto_focus;
                            camera.autoFocus(cameraManager.autoFocusCallback);
                        }
                    } else {
                        cameraManager.getClass();
                    }
                }
                break;
            }
            case R.id.decode_succeeded: {
                // Returning to idle stops the autofocus loop and lets a later restart_preview
                // begin a fresh cycle.
                this.state = 2;

                final Bundle bundle = message.getData();
                if (bundle != null) {
                    CaptureHandler.emptyString();
                    final String barcodeBitmapKey = StringDecoder.decodeString(CaptureHandler.decodeSegment(""));
                    final Bitmap barcode = bundle.getParcelable(barcodeBitmapKey);
                }
                final Result res = (Result) message.obj;
                // Vibrates for 200 ms, but only while the activity is resumed.
                if (this.activity.resumed) {
                    CaptureHandler.emptyString();
                    final String vibratorService = StringDecoder.decodeString(CaptureHandler.decodeSegment(""));
                    ((Vibrator) this.activity.getSystemService(vibratorService)).vibrate(200L);
                }
                final String text = res.getText();
                // Non-empty text is broadcast as a ScanEvent with code 33221; null or empty text
                // shows a short toast instead, and in both cases the activity closes.
                if (!TextUtils.isEmpty(text)) {
                    final ScanEvent event = new ScanEvent(33221);
                    event.text = text;
                    EventBus.getDefault().post(event);
                } else {
                    CaptureHandler.emptyString();
                    final String noTextMessage = StringDecoder.decodeString(CaptureHandler.decodeSegment(""));
                    Toast.makeText(this.activity, noTextMessage, Toast.LENGTH_SHORT).show();
                }
                this.activity.finish();
                break;
            }
            case R.id.open_uri: {
                CaptureHandler.emptyString();
                final String action = StringDecoder.decodeString(CaptureHandler.decodeSegment(""));
                // message.obj must be a String holding the URI, and the flag clears the started
                // activity if its task is reset.
                final Uri uri = Uri.parse((String) message.obj);
                final Intent intent = new Intent(action, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                this.activity.startActivity(intent);
                break;
            }
            case R.id.return_scan_result: {
                // message.obj must be the Intent handed back to the caller along with RESULT_OK.
                this.activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
                this.activity.finish();
                break;
            }
            case R.id.decode_failed: {
                // Stays in the decoding state and re-registers the preview callback without
                // refocusing, so the next frame is decoded.
                this.state = 1;
                final CameraManager cameraManager = CameraManager.instance;
                {
                    final DecodeThread decodeThread = this.decodeThread;
                    decodeThread.getClass();
                    // Wait until DecodeHandler handler is created.
                    try {
                        decodeThread.latch.await();
                    } catch (final InterruptedException ie) {
                    }
                }
                final Handler handler = this.decodeThread.handler;
                final Camera camera = CameraManager.camera;
                if (camera != null) {
                    if (cameraManager.previewing) {
                        // Camera preview is ready, set handler and msg to the callback object here.
                        final PreviewFrameCallback previewCallback = cameraManager.previewCallback;
                        previewCallback.handler = handler;
                        previewCallback.what = R.id.decode;

                        if (cameraManager.usingOneShot) {
                            camera.setOneShotPreviewCallback(cameraManager.previewCallback);
                        } else {
                            camera.setPreviewCallback(cameraManager.previewCallback);
                        }
                    }
                } else {
                    cameraManager.getClass();
                }
                break;
            }
        }
        CaptureHandler.emptyString();
    }
}
