/*
 * Drives the survey, upload, rejection and failed-upload flows against the test server, using
 * folders shaped by recording(). Activities and ProcessService are built through Robolectric
 * controllers. A start request is only recorded by the shadow application, so each queued service
 * intent is run by hand through run(). Results are read from meta.json, Uploader.localState,
 * posted notifications and the activity view trees. find, text and click walk a decor view
 * depth-first to locate widgets by their shown text.
 */
package com.ralbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The survey, background upload and review, and one recording's result. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Survey answers go into meta.json; the folder is uploaded, reviewed, notified and its reward shown. */
    @Test public void surveyThenUploadThenResult() throws Exception {
        TestServer.point(app);
        // Consent is set before recording() so the folder's meta.json carries it.
        Store.setConsent(app, true, false, "30-39");
        File dir = recording("s");
        Activity s = Robolectric.buildActivity(SurveyActivity.class,
                new Intent().putExtra("dir", dir.getPath())).setup().get();
        click(s, s.getString(R.string.survey_hard));
        // The first EditText in depth-first order is taken as the note field.
        EditText note = find(s.getWindow().getDecorView(), v -> v instanceof EditText);
        note.setText("a dog barked");
        click(s, s.getString(R.string.submit));
        JSONObject survey = new JSONObject(Files.read(new File(dir, "meta.json"))).getJSONObject("survey");
        assertEquals("hard", survey.getString("difficulty"));
        assertEquals("a dog barked", survey.getString("note"));

        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("upload", false));
        ActivityController<ResultActivity> result = Robolectric.buildActivity(ResultActivity.class, next).setup();
        // Runs the service intent ResultActivity queued; without this the folder would never be
        // uploaded.
        run(shadowOf(app).getNextStartedService());   // the folder ResultActivity handed over
        // Polls the main looper for up to 15 s until the local state is marked notified.
        assertTrue(TestServer.until(() -> Uploader.localState(dir).optBoolean("notified"), 15000));
        JSONObject st = Uploader.localState(dir);
        // The title is built with the same format, mission title and reward, so noted() can match
        // it exactly.
        String title = app.getString(R.string.n_paid, "Kitchen work", st.getInt("reward"));
        assertTrue(TestServer.until(() -> noted(title) != null, 2000));
        assertEquals("done", st.getString("state"));
        assertEquals("waiting_account", st.getJSONObject("payout").getString("status"));
        // audio.wav holds 96000 × 6 bytes after its 44-byte header; at 48 kHz mono that is 2 bytes
        // per sample, so 6 s, or 0.1 minutes.
        assertEquals(0.1, st.getDouble("minutes"), 1e-9);   // audio.wav reached the server
        // Pausing and resuming runs onResume again after the state reached done, before the view
        // tree is searched.
        result.pause().resume();
        assertNotNull(find(result.get().getWindow().getDecorView(),
                text(Ui.won(app, st.getInt("reward")))));
    }

    /** Without video consent the stand-in rejects: the folder ends "rejected", notified, reason shown. */
    @Test public void missingConsentIsRejected() throws Exception {
        // No consent is stored here, so recording() writes whatever Store.consentJson returns for
        // a fresh app.
        TestServer.point(app);
        File dir = recording("r");
        ProcessService.enqueue(app, dir);
        run(shadowOf(app).getNextStartedService());
        // Must equal the server's reason text exactly, since both the notification text and the
        // reason line are compared by string.
        String reason = "No video consent in the recording";
        String title = app.getString(R.string.n_rejected, "Kitchen work");
        assertTrue(TestServer.until(() -> noted(title) != null, 15000));
        assertEquals(app.getString(R.string.n_rejected_text, reason),
                noted(title).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("rejected", Uploader.localState(dir).getString("state"));
        Activity r = Robolectric.buildActivity(ResultActivity.class,
                new Intent().putExtra("dir", dir.getPath())).setup().get();
        assertNotNull(find(r.getWindow().getDecorView(), text(app.getString(R.string.reason_line, reason))));
        // Opening ResultActivity with only a folder must queue no service.
        assertNull(shadowOf(app).getNextStartedService());   // opened from History: no upload
    }

    /**
     * A failed upload is marked upload_failed and notified; resume re-queues saved/uploading folders but
     * not that one; Result's "upload again" hands it to ProcessService again.
     */
    @Test public void failedUploadIsOfferedAgain() throws Exception {
        // The socket is closed as the try block ends, so the saved address points at a free port
        // where connections fail.
        try (ServerSocket s = new ServerSocket(0)) { Store.setServer(app, "http://127.0.0.1:" + s.getLocalPort()); }
        File failed = recording("f"), saved = recording("a"), uploading = recording("u");
        Uploader.save(saved, "state", "saved");
        Uploader.save(uploading, "state", "uploading");
        ProcessService.enqueue(app, failed);
        ProcessService svc = run(shadowOf(app).getNextStartedService());
        // The service stopping itself is taken as the sign that all its queued work is done.
        assertTrue(TestServer.until(() -> shadowOf(svc).isStoppedBySelf(), 15000));   // all its work done
        assertNotNull(noted(app.getString(R.string.n_upload_failed, "Kitchen work")));
        assertEquals("upload_failed", Uploader.localState(failed).getString("state"));

        ProcessService.resume(app);
        Set<String> queued = new HashSet<>();
        // Drains every recorded service start; the set ignores their order.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) queued.add(i.getStringExtra("dir"));
        // The upload_failed folder must not be among those re-queued.
        assertEquals(Set.of(saved.getPath(), uploading.getPath()), queued);

        Activity r = Robolectric.buildActivity(ResultActivity.class,
                new Intent().putExtra("dir", failed.getPath())).setup().get();
        assertNotNull(find(r.getWindow().getDecorView(), text(app.getString(R.string.upload_failed_short))));
        click(r, app.getString(R.string.upload_again));
        assertEquals(failed.getPath(), shadowOf(app).getNextStartedService().getStringExtra("dir"));
        // Pressing "upload again" puts the folder back to saved as well as queuing it.
        assertEquals("saved", Uploader.localState(failed).getString("state"));
    }

    /** A folder as RecordActivity leaves it: meta.json in its shape, a video and 6 s of 48 kHz mono WAV. */
    private File recording(String tag) throws Exception {
        // The tag keeps the folders made in one test apart even when Clock.sessionId() returns the
        // same value.
        File dir = new File(Store.sessionsDir(app), Clock.sessionId() + tag);
        dir.mkdirs();
        JSONObject meta = new JSONObject().put("session_id", dir.getName()).put("format", "ralbenor/1")
                .put("clock", "BOOTTIME")
                .put("mission", new JSONObject().put("id", "kitchen").put("title", "Kitchen work")
                        .put("situation", "wash_dishes"))
                .put("devices", new JSONObject().put("phone", new JSONObject().put("id", Store.deviceId(app))))
                .put("participant", new JSONObject().put("consent", Store.consentJson(app))
                        .put("age_band", Store.ageBand(app)))
                .put("face_check", new JSONObject().put("passed", true).put("no_person", false))
                .put("video", new JSONObject().put("frames_logged", 180))
                .put("recorded_at", Clock.wallIso());
        Files.write(new File(dir, "meta.json"), meta.toString(2));
        Files.write(new File(dir, "video.mp4"), "video");
        // The audio is all zero bytes; only its length matters to the minutes check.
        java.nio.file.Files.write(new File(dir, "audio.wav").toPath(), new byte[44 + 96000 * 6]);
        return dir;
    }

    /** Runs ProcessService with the intent ProcessService.enqueue gave startForegroundService. */
    private static ProcessService run(Intent i) {
        // Flags 0 and start id 1 mimic the first start the system would deliver.
        return Robolectric.buildService(ProcessService.class, i).create().startCommand(0, 1).get();
    }

    /**
     * Returns the first posted notification whose title matches, or null when none does.
     */
    private Notification noted(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    static Predicate<View> text(String s) {
        return v -> v instanceof TextView && s.equals(((TextView) v).getText().toString());
    }

    /**
     * Pre-order search that tests the root itself first; the unchecked cast means a wrong T fails
     * only at the caller.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Predicate<View> p) {
        if (p.test(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return (T) f;
            }
        }
        return null;
    }

    static void click(Activity a, String label) {
        View v = find(a.getWindow().getDecorView(), text(label));
        // The label text is the assertion message, so a missing button names itself.
        assertNotNull(label, v);
        // performClick returns true only when a click listener handled the click.
        assertTrue(v.performClick());
    }
}
