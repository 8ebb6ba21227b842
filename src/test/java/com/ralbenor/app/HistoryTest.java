/*
 * Robolectric tests of the history and preview screens. The file also holds helpers that the other
 * test classes import. recording() writes a session folder by hand and can push it through
 * Uploader: upload at step 1, then one status read at step 2. The view helpers walk the window's
 * view tree and match TextView text piece by piece, and quiet() inspects a screen's private
 * Handler. The history test seeds four folders in different states. It checks totals, links and
 * redraws as the main looper is advanced through the screen's 5 s polls, and checks that an
 * unchanged poll keeps the same views. The preview test checks the counters, six frames, and the
 * pending text for an unreviewed folder.
 */
package com.ralbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * A recording folder as RecordActivity leaves it (6 s of audio, 16 frames, consent as given), then
     * as ProcessService takes it: step 1 uploaded (queued), step 2 also polled once (reviewed).
     */
    static File recording(Context c, boolean consent, int step) throws Exception {
        // Consent must be stored first, because consentJson below reads it into meta.json.
        Store.setConsent(c, consent, false, "30-39");
        File d;
        // mkdirs returns false when the folder already exists. The loop therefore draws a new
        // session id until it creates a fresh folder.
        do d = new File(Store.sessionsDir(c), Clock.sessionId()); while (!d.mkdirs());
        StringBuilder csv = new StringBuilder("frame,t_ns\n");
        // Frame times start at 1 s and step by 33,333,333 ns. For example, frame 15 lands at
        // 1,499,999,995 ns.
        for (int i = 0; i < 16; i++) csv.append(i).append(',').append(1_000_000_000L + i * 33_333_333L).append('\n');
        Files.write(new File(d, "video_frames.csv"), csv.toString());
        Files.write(new File(d, "video.mp4"), "....ftypisom");
        // A 44-byte header plus 6 × 96000 bytes gives a 576,044-byte file of zeros, matching the 6
        // s of audio in the doc comment.
        java.nio.file.Files.write(new File(d, "audio.wav").toPath(), new byte[44 + 6 * 96000]);
        Files.write(new File(d, "meta.json"), new JSONObject().put("session_id", d.getName()).put("mission", new JSONObject().put("id", "kitchen").put("title", "Kitchen work").put("situation", "stir_pot"))
                .put("devices", new JSONObject().put("phone", new JSONObject().put("id", Store.deviceId(c))))
                .put("participant", new JSONObject().put("consent", Store.consentJson(c)))
                .put("video", new JSONObject().put("frames_logged", 16)).toString(2));
        // Step 0 leaves the folder only saved. The callback ignores upload progress.
        if (step > 0) Uploader.upload(c, d, (s, p) -> {});
        if (step > 1) Uploader.status(c, d);
        return d;
    }

    /** Views under v that pass p, in tree order. */
    static List<View> views(View v, Predicate<View> p) {
        List<View> out = new ArrayList<>();
        // The parent is tested before its children, so results come in pre-order. That order is
        // the one the index in click() counts.
        if (p.test(v)) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(views(((ViewGroup) v).getChildAt(i), p));
        return out;
    }

    /** TextViews under v whose text holds s between line or " · " breaks. */
    static List<View> all(View v, String s) {
        // Both ends are wrapped in " · ", and newlines become " · ". As a result, s must match
        // whole pieces: "Rejected" matches "Rejected · x" but not "Rejected: x".
        return views(v, t -> t instanceof TextView && (" · " + ((TextView) t).getText().toString()
                .replace("\n", " · ") + " · ").contains(" · " + s + " · "));
    }

    static boolean has(Activity a, String s) { return !all(a.getWindow().getDecorView(), s).isEmpty(); }

    /**
     * Clicks the i-th match in tree order. It throws when fewer than i + 1 views match.
     */
    static void click(Activity a, String s, int i) { all(a.getWindow().getDecorView(), s).get(i).performClick(); }

    /** Whether the screen's own handler (its field "ui") is left with nothing waiting once what is due has run. */
    static boolean quiet(Activity a) {
        Handler ui = ReflectionHelpers.getField(a, "ui");
        // Handler.hasMessages(0) looks only at messages whose what is 0.
        return TestServer.until(() -> !ui.hasMessages(0), 5000);
    }

    @Test public void historyListsTotalsStatesLinksAndRedrawsOnChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.point(app);
        // Two fully polled folders: one without consent and one with consent. The queued one
        // follows, with a single upload and no status read.
        File rejected = recording(app, false, 2), done = recording(app, true, 2);
        recording(app, true, 1);
        File saved = recording(app, true, 0);   // newest first on screen: saved, queued, done, rejected
        int reward = Uploader.localState(done).optInt("reward");
        assertTrue(reward > 0);
        ActivityController<HistoryActivity> hc = Robolectric.buildActivity(HistoryActivity.class).setup();
        HistoryActivity h = hc.get();
        // Only the done recording's reward is counted so far, and one item is still pending.
        assertTrue(has(h, Ui.won(h, reward)) && has(h, h.getString(R.string.count_items, 1)));
        for (String s : new String[] { Ui.plusWon(h, reward), "0.1 min · Basic", "Link a bank account to get paid.",
                "Rejected", "Reason: No video consent in the recording", "Reviewing", "Not uploaded" })
            assertTrue(s, has(h, s));

        // The third View result match opens the done folder, with upload set to false so
        // ResultActivity does not send it again.
        click(h, "View result", 2);
        Intent next = shadowOf(h).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(done.getAbsolutePath(), next.getStringExtra("dir"));
        assertFalse(next.getBooleanExtra("upload", true));
        click(h, "Preview", 1);
        next = shadowOf(h).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(rejected.getAbsolutePath(), next.getStringExtra("dir"));

        // the first poll sees the queued one done: the list is redrawn
        Looper main = Looper.getMainLooper();
        // Advancing 1.5 s is enough for the screen's first poll, which sees the queued recording
        // reviewed.
        shadowOf(main).idleFor(Duration.ofMillis(1500));
        assertTrue(TestServer.until(() -> has(h, h.getString(R.string.count_items, 0)), 10000));
        // Both reviewed rewards are now in the total, which doubles it.
        assertTrue(has(h, Ui.won(h, 2 * reward)));

        // appeal the done one (first reason: the reward); the stand-in accepts it two reads later
        click(h, "Appeal", 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestServer.until(() -> shadowOf(h).peekNextStartedActivity() != null, 10000));
        assertEquals(AppealsActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Appeal received. An automatic check runs first.", ShadowToast.getTextOfLatestToast());
        // Two direct reads of /api/appeals move the appeal on before the screen's next poll.
        Uploader.callJson(h, "GET", "/api/appeals", null);
        Uploader.callJson(h, "GET", "/api/appeals", null);
        shadowOf(main).idleFor(Duration.ofMillis(5000));
        assertTrue(TestServer.until(() -> has(h, "Appeal bonus +₩1,500"), 10000));
        assertTrue(has(h, Ui.plusWon(h, reward + 1500)));

        // the next poll changes nothing: the same views stay
        ViewGroup content = h.findViewById(android.R.id.content);
        View page = content.getChildAt(0);
        shadowOf(main).idleFor(Duration.ofMillis(5000));
        // The time of the last scheduled task is recorded. Waiting for a later one proves another
        // poll was queued, and the same root view shows that the unchanged poll did not rebuild
        // the page.
        long tick = shadowOf(main).getLastScheduledTaskTime().toMillis();
        assertTrue(TestServer.until(() -> shadowOf(main).getLastScheduledTaskTime().toMillis() > tick, 10000));
        assertSame(page, content.getChildAt(0));

        // a recording ProcessService sent and saw reviewed while the list is open: the next poll draws it
        recording(app, true, 2);
        // The new reviewed folder adds a third reward on the next poll.
        shadowOf(main).idleFor(Duration.ofMillis(5000));
        assertTrue(TestServer.until(() -> has(h, Ui.won(h, 3 * reward)), 10000));
        hc.pause();   // leaving drops the waiting poll, so coming back within 5 s runs one loop, not two
        assertTrue(quiet(h));
        // Resuming starts the polling loop again.
        hc.resume();

        // upload again hands the saved folder to ProcessService
        click(h, "Upload again", 0);
        // Upload again starts ProcessService with the saved folder and does not upload the folder
        // itself.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(ProcessService.class.getName(), svc.getComponent().getClassName());
        assertEquals(saved.getAbsolutePath(), svc.getStringExtra("dir"));
        assertEquals("Upload started", ShadowToast.getTextOfLatestToast());
    }

    @Test public void previewShowsCountersAndSixFramesOrPending() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.point(app);
        File done = recording(app, true, 2), queued = recording(app, true, 1);
        PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("dir", done.getAbsolutePath())).setup().get();
        // The stats line is compared with the formatted resource, so these arguments must match
        // what PreviewActivity computes for the 16-frame folder.
        assertTrue(has(p, p.getString(R.string.preview_stats, 16, 16, 2, 0, 0.21)));
        List<View> frames = views(p.getWindow().getDecorView(), v -> v instanceof ImageView);
        // Six frame slots exist at once. Their bitmaps arrive later, so the next check waits for
        // them.
        assertEquals(6, frames.size());
        assertTrue(TestServer.until(() -> frames.stream().allMatch(f -> ((ImageView) f).getDrawable() != null), 10000));
        assertFalse(has(p, p.getString(R.string.preview_pending)));

        PreviewActivity q = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("dir", queued.getAbsolutePath())).setup().get();
        // A folder that was only uploaded shows the pending text.
        assertTrue(TestServer.until(() -> has(q, q.getString(R.string.preview_pending)), 10000));
    }
}
