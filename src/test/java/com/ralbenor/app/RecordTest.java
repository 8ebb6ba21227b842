/*
 * Runs one full recording through RecordActivity. It registers a front and a back camera, an
 * accelerometer, a gyroscope and a microphone that returns a square wave, then checks zoom buttons
 * per camera, a start that fails in MediaRecorder.prepare, the countdown timer and its cancel,
 * skipping the face check, a mark, a zoom change and the quiet warning. Stopping must start
 * SurveyActivity with the session folder, mark the situation done, and leave meta.json, audio.wav,
 * phone_imu.csv, beacon.csv and phone_server_sync.csv, whose contents are then checked. The main
 * looper is advanced by hand with idle, while work on other threads is awaited with
 * TestServer.until.
 */
package com.ralbenor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Range;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RecordTest.DeviceTrack.class, RecordTest.Encoder.class })
public class RecordTest {

    /** Robolectric's AudioTrack takes no short[] samples (writes 0), so the beacon's static track
     *  never gets ready and its stop() throws; a device takes them. */
    @Implements(AudioTrack.class)
    public static class DeviceTrack extends ShadowAudioTrack {
        /**
         * Reports all n samples as written without keeping them, so a static track fills and can
         * be stopped.
         */
        @Implementation protected int native_write_short(short[] d, int off, int n, int format, boolean blocking) { return n; }
    }

    /** A device's MediaRecorder.prepare throws when it can't have the encoder; fail makes it so. */
    @Implements(MediaRecorder.class)
    public static class Encoder extends ShadowMediaRecorder {
        /**
         * Set only around the first record press and cleared straight after, so later starts
         * prepare normally.
         */
        static volatile boolean fail;
        /**
         * Throws before super.prepare, so the recorder never reaches the prepared state, as it
         * would not on a device.
         */
        @Implementation @Override protected void prepare() { if (fail) throw new IllegalStateException("no encoder"); super.prepare(); }
    }

    // Volatile because the audio source reads it while the test changes it; setting it to 0 makes
    // the microphone silent for the quiet warning.
    private static volatile int level = 31;   // high byte of the microphone's square wave

    /** Front camera, 3 s timer, "no person", a mark and 2× zoom, the quiet warning; stop writes
     *  meta.json and the data files and opens the survey. */
    @Test public void recordWritesSessionAndOpensSurvey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.point(app);
        Uploader.missions(app);
        String mission = Store.todayMission(app);
        String sit = Store.mission(app, mission).getJSONArray("situations").getString(0);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera ids are "0" (front) and "1" (back), each with its own orientation and zoom range.
        for (int facing = 0; facing < 2; facing++) {   // LENS_FACING_FRONT 0, BACK 1
            CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(ch).set(CameraCharacteristics.LENS_FACING, facing);
            // The session ends on the front camera, so meta.json reports orientation 270.
            shadowOf(ch).set(CameraCharacteristics.SENSOR_ORIENTATION, facing == 0 ? 270 : 90);
            // Meta reports this REALTIME source as BOOTTIME.
            shadowOf(ch).set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, 1);   // REALTIME
            // A front range starting at 0.5 makes a ".5×" button appear; the back camera starts at
            // 1.
            shadowOf(ch).set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(facing == 0 ? 0.5f : 1f, 8f));
            shadowOf(cm).addCamera(String.valueOf(facing), ch);
        }
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), gyr = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(gyr);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // Only the odd (high) bytes of the 16-bit little-endian samples are set. Offsets 1
                // to 31 have bit 5 clear and get +level, while 33 to 63 get -level, so the sign
                // flips every 16 samples: a period of 32 samples, which is 1500 Hz at 48000 Hz.
                for (int i = 1; i < n; i += 2) b[off + i] = (byte) ((i & 32) == 0 ? level : -level);
                // The sleep keeps the read loop from spinning; an interrupt ends it by returning 0
                // bytes.
                try { Thread.sleep(10); } catch (InterruptedException e) { return 0; }   // a device blocks for data
                return n;
            }
        });

        RecordActivity a = Robolectric.buildActivity(RecordActivity.class, new Intent(app, RecordActivity.class)
                .putExtra("mission", mission).putExtra("situation", sit)).setup().get();
        View root = a.getWindow().getDecorView();
        // Robolectric's TextureView makes no surface: give it one and tell the screen, as the system does.
        SurfaceTexture st = new SurfaceTexture(0);
        ((TextureView) find(root, TextureView.class::isInstance)).setSurfaceTexture(st);
        // Reports the new surface at 1080×1920 so that the screen opens the camera.
        a.onSurfaceTextureAvailable(st, 1080, 1920);
        // Starts on the back camera; its zoom buttons appear once the camera is open.
        assertTrue(TestServer.until(() -> find("2×", root) != null, 5000));   // back camera: 1×, 2×, 5×

        find(app.getString(R.string.switch_camera), root).performClick();
        assertEquals(app.getString(R.string.front_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(TestServer.until(() -> find(".5×", root) != null, 5000));  // the front camera's range
        Encoder.fail = true;   // the camera can't record: told, and what started before it stops
        // The record button is the RecordRing view; with fail set, prepare throws.
        find(root, RecordRing.class::isInstance).performClick();
        Encoder.fail = false;
        // idle(0) runs the main-thread tasks already posted, among them the failure toast.
        idle(0);
        assertEquals(app.getString(R.string.record_fail, "no encoder"), ShadowToast.getTextOfLatestToast());
        // The sensor listeners registered for the failed start have been removed again.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        TextView timer = find(app.getString(R.string.timer_btn_off), root);
        // One tap sets the timer to 3 seconds.
        timer.performClick();
        assertEquals(app.getString(R.string.timer_secs, 3), timer.getText().toString());
        find(root, RecordRing.class::isInstance).performClick();
        // At 2500 ms the countdown has gone 3 (0–1 s), 2 (1–2 s) and shows 1, so this press falls
        // in the last second.
        idle(2500);   // "1" shows: a press in this last second cancels, and nothing starts
        find(root, RecordRing.class::isInstance).performClick();
        assertEquals(app.getString(R.string.timer_cancelled), ShadowToast.getTextOfLatestToast());
        idle(1000);
        // The cancelled countdown made no folder; the one present is left from the failed start.
        assertEquals(1, Store.sessions(app).length);   // the failed start's folder only
        View skip = find(app.getString(R.string.no_person), root);
        find(root, RecordRing.class::isInstance).performClick();
        // A new press shows "3" at once; three idle seconds bring the start.
        assertNotNull(find("3", root));
        for (int s = 0; s < 3; s++) idle(1000);
        assertTrue(TestServer.until(() -> skip.getVisibility() == View.VISIBLE, 5000));   // recording, face check

        // The gyroscope is sent first and the accelerometer at timestamp 7 after it, giving one
        // IMU row that joins the two: "7,0,0,9.8,1,2,3" to five decimals, and phone_imu_rows 1.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyr).setValues(new float[]{1, 2, 3}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{0, 0, 9.8f}).setTimestamp(7).build());
        // Skipping sets no_person and leaves passed false in meta's face_check.
        skip.performClick();
        assertNotNull(find(app.getString(R.string.no_face_check), root));
        // One mark gives one entry in self_marks_ns.
        find(app.getString(R.string.mark_idle), root).performClick();
        // The zoom change appears as the second zoom_log entry, with zoom 2.0.
        find("2×", root).performClick();
        idle(5000);
        // After 5 s the status line shows rec_status with 0, 5 and the first situation's label.
        TextView status = find(app.getString(R.string.rec_status, 0, 5, Store.situationLabel(app, Store.mission(app, mission), 0)), root);
        level = 0;
        // Each poll advances the looper by 500 ms so the screen's level checks run; the warning is
        // added on a new line after the status.
        assertTrue(TestServer.until(() -> { idle(500); return status.getText().toString().endsWith("\n" + app.getString(R.string.quiet_warn)); }, 5000));
        File dir = Store.sessions(app)[0];
        // A missing file reads as no lines, so the wait keeps polling until the sync rows are
        // written.
        assertTrue(TestServer.until(() -> lines(new File(dir, "phone_server_sync.csv")).size() >= 3, 5000));   // 1 s on: the beacon has played

        find(root, RecordRing.class::isInstance).performClick();
        // Stopping finishes the files on another thread before the survey starts, hence the 8000
        // ms wait.
        assertTrue(TestServer.until(() -> shadowOf(a).peekNextStartedActivity() != null, 8000));
        Intent survey = shadowOf(a).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals(dir.getAbsolutePath(), survey.getStringExtra("dir"));
        assertTrue(Store.doneSituations(app, mission).contains(sit));
        // resume must start the processing service again with the same folder in "dir".
        ProcessService.resume(app);   // the app restarted with the survey open: the recording is sent
        assertEquals(dir.getAbsolutePath(), shadowOf(app).getNextStartedService().getStringExtra("dir"));

        JSONObject meta = new JSONObject(new String(Files.readAllBytes(new File(dir, "meta.json").toPath()), "UTF-8"));
        assertEquals(sit, meta.getJSONObject("mission").getString("situation"));
        JSONObject face = meta.getJSONObject("face_check"), video = meta.getJSONObject("video");
        assertTrue(face.getBoolean("no_person") && !face.getBoolean("passed") && face.has("end_ns"));
        assertEquals(1, meta.getJSONArray("self_marks_ns").length());
        // Camera, orientation and clock source, joined with spaces for one comparison.
        assertEquals("front 270 BOOTTIME", video.getString("camera") + " " + video.getInt("orientation_hint") + " " + video.getString("timestamp_source"));
        assertEquals(2.0, video.getJSONArray("zoom_log").getJSONObject(1).getDouble("zoom"), 0);
        assertEquals(1, meta.getInt("phone_imu_rows"));
        assertFalse(new File(dir, "video.mp4").exists());   // Robolectric's MediaRecorder writes none; a device does

        byte[] wav = Files.readAllBytes(new File(dir, "audio.wav").toPath());
        // The expected 44-byte header: PCM format 1, mono, 48000 Hz, byte rate 96000 (48000 × 1
        // channel × 2 bytes), block align 2, 16 bits. For a 1000-byte file the RIFF size is 992
        // and the data size 956.
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(wav.length - 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(48000).putInt(96000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(wav.length - 44);
        assertArrayEquals(h.array(), Arrays.copyOf(wav, 44));
        assertTrue(wav.length > 44);

        assertEquals("7,0.00000,0.00000,9.80000,1.00000,2.00000,3.00000", lines(new File(dir, "phone_imu.csv")).get(1));
        // beacon.csv must be only digits, one number per line.
        assertTrue(new String(Files.readAllBytes(new File(dir, "beacon.csv").toPath())).matches("(\\d+\n)+"));
        // The second column of the first data row is the server's time in nanoseconds; dividing by
        // 1,000,000 gives milliseconds to compare with the test's wall clock, within 60 s.
        long server = Long.parseLong(lines(new File(dir, "phone_server_sync.csv")).get(1).split(",")[1]);
        assertTrue(Math.abs(server / 1_000_000 - System.currentTimeMillis()) < 60_000);   // the server's wall clock
    }

    // Advances the main looper's clock by ms and runs each task that falls due.
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS); }

    private static List<String> lines(File f) {
        // An unreadable or missing file gives an empty list rather than an exception, so polling
        // can keep waiting.
        try { return Files.readAllLines(f.toPath()); } catch (java.io.IOException e) { return List.of(); }
    }

    /** The first view showing this text or described by it. */
    static <T extends View> T find(String text, View v) {
        // Either match is enough: the content description, which lets icon buttons such as
        // switch_camera be found, or the exact text of a TextView.
        return find(v, w -> text.equals(String.valueOf(w.getContentDescription()))
                || w instanceof TextView && text.equals(((TextView) w).getText().toString()));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Predicate<View> p) {
        // Pre-order and including the root, so the first match in child order wins; the unchecked
        // cast fails at the caller if T is wrong.
        if (p.test(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }
}
