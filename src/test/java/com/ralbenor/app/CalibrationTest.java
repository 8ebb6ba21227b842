/*
 * Robolectric tests of the grip calibration screen. After start is pressed, the main looper is
 * advanced 100 s so every timed step runs. The test then waits for the screen to start
 * ResultActivity with the session folder in the "dir" extra. The first test checks the nine
 * segments in meta.json, then opens ResultActivity and waits until the folder is marked collected.
 * The second test points the server at a port that nothing listens on, so the upload fails. It
 * then re-points the server and checks that upload again reuses the same folder and meta.json.
 */
package com.ralbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Grip calibration. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /**
     * One application instance, shared by both tests for strings, Store and the started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Nine timed steps become segments in meta.json; the folder is uploaded and shown as collected. */
    @Test public void nineStepsAreSavedUploadedAndCollected() throws Exception {
        TestServer.point(app);
        Activity c = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        UploadTest.click(c, app.getString(R.string.start));
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);   // 3 s, then nine 2.5 s + 8 s steps
        assertTrue(TestServer.until(() -> shadowOf(c).peekNextStartedActivity() != null, 15000));
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        File dir = new File(next.getStringExtra("dir"));
        JSONObject meta = new JSONObject(Files.read(new File(dir, "meta.json")));
        JSONArray seg = meta.getJSONObject("calibration").getJSONArray("segments");
        // One level per step: 0 to 3 twice, then 0 again.
        int[] levels = {0, 1, 2, 3, 0, 1, 2, 3, 0};
        assertEquals(levels.length, seg.length());
        for (int i = 0; i < levels.length; i++) {
            JSONObject s = seg.getJSONObject(i);
            assertEquals(levels[i], s.getInt("level"));
            // Each segment must span 8 s in nanoseconds, give or take 0.5 s.
            assertEquals(8e9, s.getLong("end_ns") - s.getLong("start_ns"), 0.5e9);   // about STEP_MS
        }

        Activity r = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);   // Result's first status poll
        assertTrue(TestServer.until(() -> find(r, app.getString(R.string.result_collected)) != null, 10000));
        assertEquals("collected", Uploader.localState(dir).getString("state"));
    }

    /** When the upload fails, "upload again" repeats only the upload: same folder, same meta.json. */
    @Test public void failedUploadRepeatsOnlyTheUpload() throws Exception {
        // Binding port 0 takes a free port. The try block closes it at once, so the upload that
        // follows finds no listener and fails.
        try (ServerSocket s = new ServerSocket(0)) { Store.setServer(app, "http://127.0.0.1:" + s.getLocalPort()); }
        Activity c = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        UploadTest.click(c, app.getString(R.string.start));
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
        String again = app.getString(R.string.upload_again);
        assertTrue(TestServer.until(() -> find(c, again) != null, 15000));
        // Formatting upload_fail_fmt with an empty argument yields the fixed prefix of the
        // message. Only that prefix can be compared, since the error text varies.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.upload_fail_fmt, "")));
        // The failed attempt left exactly one session folder, which is taken as the calibration's.
        File dir = Store.sessions(app)[0];
        String meta = Files.read(new File(dir, "meta.json"));

        TestServer.point(app);
        UploadTest.click(c, again);
        assertTrue(TestServer.until(() -> shadowOf(c).peekNextStartedActivity() != null, 15000));
        assertEquals(dir.getPath(), shadowOf(c).getNextStartedActivity().getStringExtra("dir"));
        assertEquals(meta, Files.read(new File(dir, "meta.json")));
        // A second folder would mean the retry redid the calibration rather than only the upload.
        assertEquals(1, Store.sessions(app).length);
        assertEquals("queued", Uploader.localState(dir).getString("state"));   // sent and handed to review
    }

    private static View find(Activity a, String text) {
        return UploadTest.find(a.getWindow().getDecorView(), UploadTest.text(text));
    }
}
