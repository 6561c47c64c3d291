/*
 * Runs a camera scanning screen: it opens the shared camera through CameraManager once the preview
 * surface exists, starts a CaptureHandler that drives decoding, and tears both down in onPause.
 * onResume and surfaceCreated share the surfaceReady flag, so the driver is opened by whichever
 * runs once the surface is available, and surfaceDestroyed clears it again. Flash state lives in
 * flashOn and is pushed to the camera by toggleFlash. A picked image comes back through
 * onActivityResult, where its file path is looked up in MediaStore and stored in selectedPath
 * before a background ActionTask is queued behind a non-cancelable progress dialog.
 */
package app.browser.core.scan.activity;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dispatch.ActionTask;

import base.PermissionHelper;
import base.BaseActivity;

import app.web2.BackgroundExecutor;
import util.TaskCallback;

import app.scan.click.ActionClickListener;
import app.scan.decode.CaptureHandler;
import app.scan.decode.DecodeThread;

import camera.AutoFocusCallback;
import camera.CameraManager;
import camera.CameraReflect;
import camera.PreviewFrameCallback;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.webbrowser.R;

import app.bootstrap.StringDecoder;
import app.browser.core.scan.view.CameraPreviewView;

public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, TaskCallback {

    public final PermissionHelper permissionHelper;

    /**
     * File path of the image picked in onActivityResult, or null when the lookup fails; it is set
     * before the background task is queued.
     */
    public String selectedPath;

    /**
     * Desired flash state; callers change it first and then call toggleFlash to apply it to the
     * camera.
     */
    public boolean flashOn;

    public CameraPreviewView previewView;
    public RelativeLayout cameraLayout;

    public RelativeLayout flashLayout;
    public TextView hintView;
    public ProgressDialog progressDialog;

    public CaptureHandler captureHandler;
    /**
     * True between surfaceCreated and surfaceDestroyed; decides whether onResume opens the camera
     * directly or leaves that to surfaceCreated.
     */
    public boolean surfaceReady;
    public boolean resumed;

    public CameraActivity() {
        flashOn = false;
        permissionHelper = new PermissionHelper(this);
        marker();
    }

    // Applies the current flash state to the camera and the flash button
    public final void toggleFlash() {
        String mode;
        Camera.Parameters parameters;

        // Opens the default camera when none is held, for example after onPause has released it,
        // so the parameters below can be read and written.
        if (CameraManager.camera == null) {
            CameraManager.camera = Camera.open();
        }

        Camera camera = CameraManager.camera;
        // Each branch swaps the button image, reads fresh parameters and changes only the flash
        // mode; the shared setParameters call below writes them back.
        if (flashOn) {
            flashLayout.setBackground(getResources().getDrawable(R.drawable.flash_on));
            parameters = camera.getParameters();
            marker();
            logStub("", "");
            String flashMode = StringDecoder.decodeString(decodeText(""));
            parameters.setFlashMode(flashMode);
        } else {
            flashLayout.setBackground(getResources().getDrawable(R.drawable.flash_off));
            parameters = camera.getParameters();
            marker();
            Executors.defaultThreadFactory();
            // "off" is the value of Camera.Parameters.FLASH_MODE_OFF.
            mode = "off";
            parameters.setFlashMode(mode);
        }

        camera.setParameters(parameters);
        marker();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request code 100 is handled here; other codes and non-OK results only reach the
            // superclass call below.
            if (requestCode == 100) {
                Uri uri = data.getData();
                String path = null;
                try {
                    // A document id has the form type:id, so "image:42" gives id 42, while an id
                    // without a colon is used whole; any exception, such as getDocumentId
                    // rejecting a non-document URI, leaves path null.
                    String docId = DocumentsContract.getDocumentId(uri);
                    marker();
                    TimeUnit.values();
                    String[] split = docId.split(":");
                    if (split != null) {
                        String id = split.length > 1 ? split[1] : split[0];
                        marker();
                        logStub("", "");
                        String[] filePathColumn = {StringDecoder.decodeString(decodeText(""))};
                        marker();
                        logStub("", "");
                        String selection = StringDecoder.decodeString(decodeText(""));
                        String[] selectionArgs = new String[]{id};

                        // Queries the external image table for the row matching the id, reading
                        // only the one requested column; if no row matches, moveToFirst fails and
                        // path stays null.
                        Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, selection, selectionArgs, null);
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }
                } catch (Exception ignored) {
                }

                selectedPath = path;
                // The dialog is created on the first pick and reused on later ones.
                if (this.progressDialog == null) {
                    this.progressDialog = new ProgressDialog(this);
                }

                marker();
                logStub("", "");
                this.progressDialog.setMessage(StringDecoder.decodeString(decodeText("")));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();

                // The follow-up work runs on the background executor as ActionTask 12, with this
                // activity, a TaskCallback, passed to it.
                BackgroundExecutor.getInstance().execute(new ActionTask(12, this));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        marker();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Application app = getApplication();
        // CameraManager.instance is a static shared object, built with the application on the
        // first create and reused afterwards.
        if (CameraManager.instance == null) {
            CameraManager.instance = new CameraManager(app);
        }

        previewView = findViewById(R.id.preview_view);

        cameraLayout = (RelativeLayout) findViewById(R.id.camera_layout);
        flashLayout = (RelativeLayout) findViewById(R.id.flash_layout);
        hintView = (TextView) findViewById(R.id.hint_text);
        // Each view gets its own listener holding this activity and a distinct index, 0 to 2.
        cameraLayout.setOnClickListener(new ActionClickListener(this, 0));
        flashLayout.setOnClickListener(new ActionClickListener(this, 1));
        hintView.setOnClickListener(new ActionClickListener(this, 2));

        surfaceReady = false;

        marker();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        marker();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Flash is turned off by flipping the flag and applying it, so the camera is not left lit
        // before it is released below.
        if (flashOn) {
            flashOn = !flashOn;
            toggleFlash();
        }

        CaptureHandler handler = captureHandler;
        if (handler != null) {
            // The handler's state is changed first, before the preview and the decode thread are
            // stopped.
            handler.state = 3;
            CameraManager cm = CameraManager.instance;
            Camera camera = CameraManager.camera;
            if (camera != null) {
                if (cm.previewing) {
                    // The repeating preview callback is cleared only when one-shot mode is not in
                    // use.
                    if (!cm.usingOneShot) {
                        camera.setPreviewCallback(null);
                    }

                    CameraManager.camera.stopPreview();
                    PreviewFrameCallback previewCallback = cm.previewCallback;
                    // The frame and autofocus callbacks drop their handler and message id, so late
                    // frames or focus results are not posted to the handler being shut down.
                    previewCallback.handler = null;
                    previewCallback.what = 0;
                    AutoFocusCallback autoFocusCallback = cm.autoFocusCallback;
                    autoFocusCallback.captureHandler = null;
                    autoFocusCallback.what = 0;
                    cm.previewing = false;
                }
            } else {
                cm.getClass();
            }

            // Stop the decode thread and wait for it to finish
            DecodeThread decodeThread = handler.decodeThread;
            decodeThread.getClass();
            try {
                // Waits on the thread's latch before reading its handler, so the quit message is
                // sent to the handler the thread set up; an interrupt skips the wait.
                decodeThread.latch.await();
            } catch (InterruptedException ignored) {
            }

            Handler h = decodeThread.handler;
            Message obtain = Message.obtain(h, R.id.quit);
            obtain.sendToTarget();

            try {
                // Blocks until the decode thread exits after handling quit.
                decodeThread.join();
            } catch (InterruptedException ignored) {
            }

            // Results queued before the thread quit are dropped, so they are not handled after
            // pause.
            handler.removeMessages(R.id.decode_succeeded);
            handler.removeMessages(R.id.decode_failed);

            // Clearing the field lets onResume or surfaceCreated build a new handler.
            captureHandler = null;
        }

        CameraManager cm = CameraManager.instance;
        cm.getClass();

        // When a reflected target is set, its method is invoked with false before release;
        // clearing the static field makes the next toggleFlash open a new camera.
        if (CameraManager.camera != null) {
            Object target = CameraReflect.target;
            if (target != null) {
                Object[] objArr = {Boolean.FALSE};
                Method method = CameraReflect.method;
                Locale.getDefault();
                CameraReflect.invoke(method, target, objArr);
            }
            CameraManager.camera.release();
            CameraManager.camera = null;
        }
        marker();
    }

    @Override
    public final void onResume() {
        super.onResume();

        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.surface_view)).getHolder();
        // With the surface already present the camera opens now; otherwise this activity registers
        // as the holder's callback and surfaceCreated opens it.
        openCamera:
        if (surfaceReady) {
            try {
                CameraManager.instance.openDriver(holder);
            } catch (IOException | RuntimeException ignored) {
                // If openDriver throws, the break skips creating the CaptureHandler, leaving no
                // decoding until a later resume or surface creation succeeds.
                break openCamera;
            }

            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, null, null);
            }

        } else {
            holder.addCallback(this);
            // This surface type is only needed on old platform versions; newer ones set it
            // automatically.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        marker();
        ViewConfiguration.getPressedStateDuration();

        String audioService = StringDecoder.decodeString(decodeText(""));
        ((AudioManager) getSystemService(audioService)).getRingerMode();
        resumed = true;
        marker();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        marker();
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // The check keeps a repeated surfaceCreated from reopening the driver; because the flag is
        // set before openDriver, a failed open is not retried here but is retried by onResume.
        if (!surfaceReady) {
            surfaceReady = true;
            try {
                CameraManager.instance.openDriver(holder);
            } catch (IOException | RuntimeException ignored) {
                marker();
                return;
            }

            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, null, null);
            }
        }
        marker();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared here; the camera itself is released in onPause.
        surfaceReady = false;
        marker();
    }

    public static String marker() {
        return "";
    }

    public static void logStub(String str, String str2) {
    }

    // Returns the unescaped part after the separator, or the input itself if it cannot be decoded
    public static String decodeText(String str) {
        String str2;
        try {
            ViewConfiguration.getPressedStateDuration();
            // Flag 0 is Base64.DEFAULT; malformed input throws and the catch returns the argument
            // unchanged, as it does when the split yields no second part.
            byte[] decoded_bytes = Base64.decode(str, 0);
            Parcel.obtain();
            String decoded = new String(decoded_bytes);
            marker();
            logStub("", "");

            String[] parts = decoded.split("");
            str2 = parts[1];
        } catch (Exception ignored) {
            marker();
            return str;
        }
        ViewConfiguration.getPressedStateDuration();
        marker();
        logStub("\\'", "\\'");
        marker();
        Collections.emptySet();

        // Escaped quotes \' become plain quotes.
        String decoded = str2.replace("\\'", "'");
        SystemClock.elapsedRealtime();
        marker();
        System.nanoTime();
        marker();
        String replaced = decoded.replace("", "\n");
        System.nanoTime();
        marker();
        logStub("", "");

        marker();
        logStub("", "");
        String result = replaced.replace("", "");
        SystemClock.elapsedRealtime();
        marker();
        return result;
    }
}
