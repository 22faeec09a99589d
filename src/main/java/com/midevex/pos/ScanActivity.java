package com.midevex.pos;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera barcode and QR scanner, started for a result. RESULT_OK carries the decoded text in the
 * "barcode" extra; Cancel, Back, a refused camera permission or a camera that cannot open give
 * RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public final class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /** Used only on the decoder thread. */
    private final MultiFormatReader reader = new MultiFormatReader();
    /** Held while one frame decodes; preview frames arriving meanwhile are skipped. */
    private final AtomicBoolean decoding = new AtomicBoolean();
    private Camera camera;
    private SurfaceHolder surface;
    private volatile int width, height;
    private volatile boolean done;

    private final ActivityResultLauncher<String> permission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> { if (granted) open(); else cancel(); });

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_scanner);
        SurfaceView preview = new SurfaceView(this);
        ((ViewGroup) findViewById(R.id.camera_preview)).addView(preview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        preview.getHolder().addCallback(this);
        findViewById(R.id.button_cancel_scan).setOnClickListener(v -> cancel());
        // Asked once. After a rotation the pending answer still reaches the launcher.
        if (saved == null && !granted()) permission.launch(Manifest.permission.CAMERA);
    }

    @Override protected void onResume() { super.onResume(); if (granted()) open(); }
    @Override protected void onPause() { release(); super.onPause(); }
    @Override protected void onDestroy() { release(); decoder.shutdownNow(); super.onDestroy(); }

    private boolean granted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the first back camera; does nothing while one is already open. */
    private void open() {
        if (camera != null || done) return;
        try {
            int id = -1; Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) { Camera.getCameraInfo(i, info); if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) id = i; }
            camera = id < 0 ? Camera.open() : Camera.open(id);
            if (camera == null) { cancel(); return; }
            // Turns the sensor image upright for the screen; ROTATION_0..270 are 0..3. Without
            // camera info the usual 90-degree back sensor is assumed.
            int screen = getWindowManager().getDefaultDisplay().getRotation() * 90;
            camera.setDisplayOrientation(((id < 0 ? 90 : info.orientation) - screen + 360) % 360);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focus = parameters.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            Camera.Size size = parameters.getPreviewSize(); width = size.width; height = size.height;
            camera.setPreviewCallback(this);
            start();
        } catch (RuntimeException unavailable) { cancel(); }
    }

    /** Starts the preview once both the camera and the surface exist. */
    private void start() {
        if (camera == null || surface == null) return;
        try { camera.setPreviewDisplay(surface); camera.startPreview(); }
        catch (IOException | RuntimeException failed) { cancel(); }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) { surface = holder; start(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surface = null; if (camera != null) camera.stopPreview(); }

    /** Preview frames are NV21, whose first width × height bytes are the luminance plane. */
    @Override public void onPreviewFrame(byte[] data, Camera source) {
        int w = width, h = height;
        if (done || data == null || data.length < w * h || !decoding.compareAndSet(false, true)) return;
        decoder.execute(() -> {
            String text = decode(data, w, h);
            decoding.set(false);
            if (text != null) runOnUiThread(() -> deliver(text));
        });
    }

    private String decode(byte[] data, int w, int h) {
        // A barcode held level in front of a portrait screen lies across the sensor's rows, so a
        // frame that fails is tried again turned a quarter clockwise. QR codes read either way.
        for (int turn = 0; turn < 2; turn++) {
            byte[] pixels = data; int across = w, down = h;
            if (turn == 1) {
                pixels = new byte[w * h]; across = h; down = w;
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) pixels[x * h + h - 1 - y] = data[y * w + x];
            }
            try {
                return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(pixels, across, down, 0, 0, across, down, false)))).getText();
            } catch (ReaderException notFound) {
                // Try the turned frame, or wait for the next one.
            } finally { reader.reset(); }
        }
        return null;
    }

    private void deliver(String text) {
        if (done || isFinishing()) return;
        done = true; release();
        setResult(RESULT_OK, new Intent().putExtra("barcode", text));
        finish();
    }

    private void cancel() {
        done = true; release();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void release() {
        if (camera == null) return;
        Camera closing = camera; camera = null;
        closing.setPreviewCallback(null);
        closing.stopPreview();
        closing.release();
    }
}
