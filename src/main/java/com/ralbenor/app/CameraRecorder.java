/*
 * Drives one Camera2 device plus a MediaRecorder for 1280×720, 30 fps H.264 recording with
 * per-frame sensor timestamps. Calls go in this order: open() picks a camera and reads its limits,
 * then startPreview() runs a preview-only session, and Ready.ok signals it is ready. start() then
 * swaps in a session that also feeds the encoder, stop() finishes the file and returns metadata,
 * and close() releases everything. Camera callbacks run on a private HandlerThread. frameNs is
 * filled there and read by stop() under its lock. setZoom() may be called at any time after open
 * and logs each change while recording.
 */
package com.ralbenor.app;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.view.Surface;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records 720p / 30fps H.264 MP4 with Camera2 and MediaRecorder, logging the sensor
 * timestamp source alongside every frame timestamp.
 */
final class CameraRecorder {

    /**
     * Completion callback for open() and start(). It runs on the camera thread when a camera
     * callback fires, or on the caller's thread when setup throws synchronously.
     */
    interface Ready { void ok(); void fail(String why); }

    private final Context ctx;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private CaptureRequest.Builder request;
    private MediaRecorder recorder;
    private Surface previewSurface;
    private HandlerThread thread;
    private Handler handler;
    private boolean recording;
    /**
     * Sensor timestamps of frames captured while recording, guarded by its own monitor because the
     * camera thread adds while stop() reads.
     */
    private final List<Long> frameNs = new ArrayList<>();
    private final JSONArray zoomLog = new JSONArray();
    /**
     * "BOOTTIME" only when the camera reports a realtime timestamp source; otherwise frame times
     * use an unspecified base.
     */
    private String timestampSource = "unknown";
    /**
     * Assumed 90 when the camera does not report it; used to compute orientationHint.
     */
    private int sensorOrientation = 90;
    private int orientationHint = 90; // MP4 "rotation" flag so players show it upright
    private final int width = 1280, height = 720, fps = 30;
    private boolean front;                 // 전면 카메라로 녹화할지
    /**
     * Full sensor active array; used to compute the crop window for zoom before Android R.
     */
    private Rect active;
    /**
     * Zoom bounds read in open(). maxZoom is capped at 10, and on Android R and later minZoom
     * takes the device's reported lower bound.
     */
    private float zoom = 1f, maxZoom = 1f, minZoom = 1f;

    CameraRecorder(Context context) {
        this.ctx = context;
    }

    /** Opens the back camera onto the preview surface. */
    void open(SurfaceTexture preview, Ready ready) { open(preview, ready, false); }

    /** 전면/후면 카메라에 붙인다. useFront=true 면 셀피 카메라. */
    void open(SurfaceTexture preview, Ready ready, boolean useFront) {
        // Each open() creates a new camera thread; close() quits it.
        this.front = useFront;
        thread = new HandlerThread("camera");
        thread.start();
        handler = new Handler(thread.getLooper());
        try {
            CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;
            int want = useFront ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            // Takes the first camera whose facing matches the request.
            for (String id : cm.getCameraIdList()) {
                Integer facing = cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == want) { cameraId = id; break; }
            }
            if (cameraId == null) cameraId = cm.getCameraIdList()[0]; // 그 방향 카메라가 없으면 첫 카메라
            CameraCharacteristics ch = cm.getCameraCharacteristics(cameraId);
            Integer src = ch.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
            // Recorded into the video metadata so frame times can be matched against other
            // BOOTTIME clocks.
            timestampSource = (src != null && src == CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
                    ? "BOOTTIME" : "unknown";
            Integer so = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = so == null ? 90 : so;
            active = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            zoom = 1f; minZoom = 1f;
            Float mz = ch.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // For example, a reported maximum of 8 stays 8, while 20 becomes 10.
            maxZoom = mz == null ? 1f : Math.min(mz, 10f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Range<Float> zr = ch.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                if (zr != null) { minZoom = zr.getLower(); maxZoom = Math.min(zr.getUpper(), 10f); }
            }
            // The preview buffer matches the recording size.
            preview.setDefaultBufferSize(width, height);
            previewSurface = new Surface(preview);
            cm.openCamera(cameraId, new CameraDevice.StateCallback() {
                // Ready is not signalled here; it fires only once the preview session is
                // configured.
                @Override public void onOpened(CameraDevice d) { camera = d; startPreview(ready); }
                // A disconnect closes the device without notifying Ready.
                @Override public void onDisconnected(CameraDevice d) { d.close(); }
                @Override public void onError(CameraDevice d, int e) {
                    d.close();
                    ready.fail(ctx.getString(R.string.camera_error, e));
                }
            }, handler);
        } catch (Exception e) {
            ready.fail(e.getMessage());
        }
    }

    /** 현재 줌 배율을 캡처 요청에 반영한다 (디지털 줌). */
    private void applyZoom(CaptureRequest.Builder b) {
        // On Android R and later the zoom ratio is passed straight through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom);
        } else if (active != null) {
            // 구형 기기 폴백: 센서 중앙을 그 배율만큼 잘라 확대한다.
            float z = Math.max(1f, zoom);
            // For example, a 4000×3000 array at zoom 2 gives a 2000×1500 window at (1000,
            // 750)–(3000, 2250). Zoom is floored at 1 so the window never exceeds the array.
            int w = Math.round(active.width() / z), h = Math.round(active.height() / z);
            int x = active.centerX() - w / 2, y = active.centerY() - h / 2;
            b.set(CaptureRequest.SCALER_CROP_REGION, new Rect(x, y, x + w, y + h));
        }
    }

    /** Changes the zoom ratio. Called while recording → logged with a timestamp. */
    void setZoom(float z) {
        // Clamps into [minZoom, maxZoom]; with a maximum of 10, a request of 12 becomes 10.
        float nz = Math.max(minZoom, Math.min(maxZoom, z));
        // Steps under 0.01 are ignored, so tiny pinch jitter neither reissues requests nor adds
        // log entries.
        if (Math.abs(nz - zoom) < 0.01f) return;
        zoom = nz;
        if (recording) {
            try {
                // Rounded to two decimals: 1.2345 becomes 123.45 after scaling, 123 after
                // rounding, then 1.23.
                zoomLog.put(new JSONObject().put("t_ns", Clock.now())
                        .put("zoom", Math.round(zoom * 100f) / 100.0));
            } catch (Exception ignored) {
            }
        }
        // The request is rebuilt on the camera thread. The frame callback is passed only while
        // recording, so frame logging continues after a zoom change.
        handler.post(() -> {
            try {
                if (request == null || session == null) return;
                applyZoom(request);
                session.setRepeatingRequest(request.build(), recording ? frameCallback : null, handler);
            } catch (Exception ignored) {
            }
        });
    }

    float zoom() { return zoom; }
    float minZoom() { return minZoom; }
    float maxZoom() { return maxZoom; }
    boolean isFront() { return front; }

    /**
     * Builds a preview-only session with no capture callback, so no frames are logged before
     * start().
     */
    private void startPreview(Ready ready) {
        try {
            camera.createCaptureSession(Arrays.asList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession s) {
                            session = s;
                            try {
                                request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                request.addTarget(previewSurface);
                                applyZoom(request);
                                s.setRepeatingRequest(request.build(), null, handler);
                                ready.ok();
                            } catch (Exception e) {
                                ready.fail(e.getMessage());
                            }
                        }

                        @Override public void onConfigureFailed(CameraCaptureSession s) {
                            ready.fail(ctx.getString(R.string.camera_preview_fail));
                        }
                    }, handler);
        } catch (Exception e) {
            ready.fail(e.getMessage());
        }
    }

    /**
     * Requires open() to have succeeded, since it uses session and camera. displayRotation & 3
     * maps Surface rotations 0–3 to 0–270 degrees.
     */
    void start(File dir, int displayRotation, Ready ready) {
        final int deviceDeg = new int[]{0, 90, 180, 270}[displayRotation & 3];
        // The front camera adds the device rotation and the back camera subtracts it. Back camera
        // with sensor 90 held at 90: (90 − 90 + 360) % 360 = 0. Front camera with sensor 270 at
        // 90: (270 + 90) % 360 = 0.
        orientationHint = front
                ? (sensorOrientation + deviceDeg) % 360
                : (sensorOrientation - deviceDeg + 360) % 360;
        try {
            recorder = new MediaRecorder(ctx);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 8 Mbit/s for the 720p stream.
            recorder.setVideoEncodingBitRate(8_000_000);
            recorder.setVideoFrameRate(fps);
            recorder.setVideoSize(width, height);
            recorder.setOrientationHint(orientationHint);
            recorder.setOutputFile(new File(dir, "video.mp4").getAbsolutePath());
            // prepare() must come before getSurface(), because the encoder surface exists only
            // after preparing.
            recorder.prepare();
            final Surface rec = recorder.getSurface();
            frameNs.clear();
            // The preview session is closed first; the new session targets both preview and
            // encoder surfaces.
            session.close();
            camera.createCaptureSession(Arrays.asList(previewSurface, rec),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession s) {
                            session = s;
                            try {
                                request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                request.addTarget(previewSurface);
                                request.addTarget(rec);
                                // Pins auto-exposure to exactly 30–30 fps so the capture rate
                                // matches the encoder's frame rate.
                                request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                                        new Range<>(fps, fps));
                                applyZoom(request);
                                // Set before the repeating request so the first frames are logged,
                                // and the initial zoom entry marks the level at the start of
                                // recording.
                                recording = true;
                                try {
                                    zoomLog.put(new JSONObject().put("t_ns", Clock.now())
                                            .put("zoom", Math.round(zoom * 100f) / 100.0));
                                } catch (Exception ignored) {
                                }
                                // Frames start flowing to the encoder surface before
                                // recorder.start().
                                s.setRepeatingRequest(request.build(), frameCallback, handler);
                                recorder.start();
                                ready.ok();
                            } catch (Exception e) {
                                // Resets the flag so setZoom neither logs nor attaches the frame
                                // callback after a failed start.
                                recording = false;
                                ready.fail(e.getMessage());
                            }
                        }

                        @Override public void onConfigureFailed(CameraCaptureSession s) {
                            ready.fail(ctx.getString(R.string.camera_session_fail));
                        }
                    }, handler);
        } catch (Exception e) {
            ready.fail(e.getMessage());
        }
    }

    /**
     * onCaptureStarted gives the sensor timestamp at the start of exposure, in the base described
     * by timestampSource.
     */
    private final CameraCaptureSession.CaptureCallback frameCallback =
            new CameraCaptureSession.CaptureCallback() {
        @Override public void onCaptureStarted(CameraCaptureSession s, CaptureRequest r, long ts, long frame) {
            if (recording) {
                synchronized (frameNs) {
                    frameNs.add(ts);
                }
            }
        }
    };

    /** Stops recording, writes frame timestamps, returns the video meta section. */
    JSONObject stop(File dir) throws Exception {
        // Cleared first so the camera thread stops appending before the list is written.
        recording = false;
        try {
            session.stopRepeating();
        } catch (Exception ignored) {
        }
        // recorder.stop() can throw, and that exception reaches the caller with the CSV unwritten.
        recorder.stop();
        recorder.release();
        recorder = null;
        // Writes one row per logged frame: a zero-based index and its timestamp in nanoseconds.
        try (FileWriter w = new FileWriter(new File(dir, "video_frames.csv"))) {
            w.write("frame,t_ns\n");
            synchronized (frameNs) {
                for (int i = 0; i < frameNs.size(); i++)
                    w.write(i + "," + frameNs.get(i) + "\n");
            }
        }
        return new JSONObject()
                .put("width", width).put("height", height).put("fps", fps)
                .put("frames_logged", frameNs.size())
                .put("timestamp_source", timestampSource)
                .put("orientation_hint", orientationHint)
                .put("camera", front ? "front" : "back")
                .put("zoom_log", zoomLog);
    }

    /**
     * Each release is wrapped separately so one failure does not block the rest. The recorder is
     * skipped when stop() already nulled it.
     */
    void close() {
        try {
            if (session != null) session.close();
        } catch (Exception ignored) {
        }
        try {
            if (camera != null) camera.close();
        } catch (Exception ignored) {
        }
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
        }
        if (thread != null) thread.quitSafely();
        session = null;
        camera = null;
        request = null;
    }
}
