/*
 * Runs a timed grip calibration session and then packages and uploads it. The start button creates
 * a session folder, starts ServerSync recording into it, and after 3 s begins stepping through
 * ORDER on the main-looper Handler `ui`. Each step shows a 2.5 s announcement and then an 8-second
 * countdown, and records a segment holding the countdown's start and end times and the level.
 * After the ninth step a background thread stops the sync, writes meta.json with those segments,
 * uploads the folder and opens ResultActivity. If that fails, the button becomes a retry that only
 * re-uploads. `idx`, `stepStart` and `segments` are changed only from `ui` callbacks, so they need
 * no locking.
 */
package com.ralbenor.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalibrationActivity extends BaseActivity {

    /**
     * tick starts from STEP_MS / 1000 = 8 and posts one call per second, showing 8 down to 1. The
     * ninth call closes the segment, about 8 s after stepStart.
     */
    private static final long STEP_MS = 8_000;
    /**
     * Pause between announcing a level and starting its countdown. It is kept out of the segment
     * because stepStart is taken only after it.
     */
    private static final long GAP_MS = 2_500;
    /**
     * Nine steps cycling through levels 0 to 3 twice and ending on 0. Each entry indexes names and
     * hints, so both arrays need at least four entries.
     */
    private static final int[] ORDER = {0, 1, 2, 3, 0, 1, 2, 3, 0};
    private String[] names;
    private String[] hints;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView big, hint, count, progress;
    private final JSONArray segments = new JSONArray();
    /**
     * Starts at -1 so the first next() lands on step 0. Reaching ORDER.length (9) ends the run,
     * and onDestroy uses the same bound to tell whether the run finished.
     */
    private int idx = -1;
    private long stepStart;
    /**
     * Set once by start() and never cleared, so later taps on the start button do nothing.
     */
    private boolean running;
    /**
     * Session folder for this run; its name becomes session_id in meta.json.
     */
    private File dir;
    private ServerSync sync;
    private TextView action;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // A full run lasts about 3 + 9 × (2.5 + 8) = 97.5 s plus Handler latency, so the screen is
        // kept on throughout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        names = getResources().getStringArray(R.array.calib_names);
        hints = getResources().getStringArray(R.array.calib_hints);

        LinearLayout body = Ui.page(this, getString(R.string.menu_calib), true);

        LinearLayout c = Ui.card(this);
        c.addView(Ui.text(this, getString(R.string.calib_intro), 15, Ui.INK, false));
        TextView why = Ui.text(this, getString(R.string.calib_why), 13, Ui.SUB, false);
        why.setPadding(0, Ui.dp(this, 8), 0, 0);
        c.addView(why);
        Ui.add(this, body, c);

        LinearLayout stage = Ui.card(this);
        stage.setGravity(Gravity.CENTER_HORIZONTAL);
        progress = Ui.text(this, "", 13, Ui.ACCENT_INK, true);
        stage.addView(progress, Ui.wrap());
        big = Ui.text(this, getString(R.string.calib_ready), 26, Ui.INK, true);
        big.setGravity(Gravity.CENTER);
        big.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 6));
        stage.addView(big, Ui.wrap());
        hint = Ui.text(this, getString(R.string.calib_open_watch), 14, Ui.SUB, false);
        hint.setGravity(Gravity.CENTER);
        stage.addView(hint, Ui.wrap());
        count = Ui.text(this, "", 56, Ui.PRIMARY, true);
        count.setPadding(0, Ui.dp(this, 10), 0, 0);
        stage.addView(count, Ui.wrap());
        Ui.add(this, body, stage);

        // Later disabled and relabelled during the run. After a failed upload its listener is
        // replaced so it starts retry().
        action = Ui.button(this, getString(R.string.start), true, v -> start());
        Ui.add(this, body, action);
    }

    private void start() {
        if (running) return;
        running = true;
        action.setEnabled(false);
        action.setText(R.string.calibrating);
        dir = new File(Store.sessionsDir(this), Clock.sessionId());
        dir.mkdirs();
        sync = new ServerSync(this);
        try {
            // If the sync fails to start, only a toast is shown and the countdown still runs, so
            // segments may have no matching recording.
            sync.start(dir);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.server_fail_fmt, e.getMessage()), Toast.LENGTH_LONG).show();
        }
        big.setText(R.string.starting);
        hint.setText(R.string.wait_watch);
        // Gives the watch time to start streaming before the first step is announced.
        ui.postDelayed(this::next, 3_000);
    }

    private void next() {
        idx++;
        // After the ninth step idx equals 9 and the run ends here. idx stays at 9, which onDestroy
        // relies on.
        if (idx >= ORDER.length) {
            finishAndUpload();
            return;
        }
        final int lv = ORDER[idx];
        // Shows one-based progress, for example "1 / 9" on the first step.
        progress.setText(String.format(Locale.KOREA, "%d / %d", idx + 1, ORDER.length));
        big.setText(getString(R.string.next_step, names[lv]));
        hint.setText(hints[lv]);
        count.setText("");
        // The lambda captures lv, so the delayed countdown uses this step's level even though idx
        // may have moved on.
        ui.postDelayed(() -> {
            stepStart = Clock.now();
            big.setText(names[lv]);
            tick(lv, STEP_MS / 1000);
        }, GAP_MS);
    }

    /**
     * Reschedules itself once per second with left - 1. When left reaches 0 it appends the segment
     * and calls next(), so the steps chain without any loop.
     */
    private void tick(int lv, long left) {
        if (left <= 0) {
            try {
                // The end time is read when the last tick fires. A put that throws drops only this
                // segment, and the sequence still advances.
                segments.put(new JSONObject().put("start_ns", stepStart).put("end_ns", Clock.now())
                        .put("level", lv));
            } catch (Exception ignored) {}
            next();
            return;
        }
        count.setText(String.valueOf(left));
        ui.postDelayed(() -> tick(lv, left - 1), 1_000);
    }

    private void finishAndUpload() {
        big.setText(R.string.finished);
        hint.setText(R.string.learning);
        count.setText("");
        // File and network work runs on this thread. Every view update is posted back to `ui`.
        new Thread(() -> {
            try {
                // Waits one second before stopping the sync, so recording runs a little past the
                // last segment's end.
                Thread.sleep(1_000);
                sync.stop();
                // Bundles the session id, the device, the participant's stored consent and age
                // band, and the calibration levels with the timed segments into the session
                // metadata.
                JSONObject meta = new JSONObject()
                        .put("session_id", dir.getName()).put("format", "ralbenor/1").put("clock", "BOOTTIME")
                        .put("mission", new JSONObject().put("id", "grip_calibration")
                                .put("title", getString(R.string.menu_calib)))
                        .put("devices", new JSONObject().put("phone", new JSONObject()
                                .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                                .put("android", Build.VERSION.RELEASE).put("id", Store.deviceId(this))))
                        .put("participant", new JSONObject()
                                .put("consent", Store.consentJson(this))
                                .put("age_band", Store.ageBand(this)))
                        .put("calibration", new JSONObject()
                                .put("method", "gripsense").put("clock", "phone")
                                .put("levels", new JSONArray(Arrays.asList(
                                        getResources().getStringArray(R.array.grip_level_values))))
                                .put("segments", segments))
                        .put("recorded_at", Clock.wallIso());
                // meta.json is written before the upload, so a later retry() sends the same file
                // without rebuilding it.
                Files.write(new File(dir, "meta.json"), meta.toString(2));
                Uploader.save(dir, "title", getString(R.string.menu_calib));
                // Progress callbacks arrive off the main thread and are posted to `ui` before
                // touching the hint view.
                Uploader.upload(this, dir, (st, p) ->
                        ui.post(() -> hint.setText(getString(R.string.progress_fmt, st, p))));
                ui.post(() -> {
                    startActivity(new Intent(this, ResultActivity.class)
                            .putExtra("dir", dir.getAbsolutePath()));
                    finish();
                });
            } catch (Exception e) {
                ui.post(() -> {
                    action.setEnabled(true);
                    action.setText(R.string.upload_again);
                    action.setOnClickListener(v2 -> { action.setEnabled(false); new Thread(this::retry, "calibration").start(); });
                    Toast.makeText(this, getString(R.string.upload_fail_fmt, Uploader.reason(e)), Toast.LENGTH_LONG).show();
                });
            }
        }, "calibration").start();
    }

    /**
     * Re-sends the existing folder. On failure it re-enables the button, whose listener still
     * points here, so the user can try again.
     */
    private void retry() {
        try {
            Uploader.upload(this, dir, (st, p) ->
                    ui.post(() -> hint.setText(getString(R.string.progress_fmt, st, p))));
            ui.post(() -> {
                startActivity(new Intent(this, ResultActivity.class)
                        .putExtra("dir", dir.getAbsolutePath()));
                finish();
            });
        } catch (Exception e) {
            ui.post(() -> { action.setEnabled(true); Toast.makeText(this,
                    getString(R.string.upload_fail_fmt, Uploader.reason(e)), Toast.LENGTH_LONG).show(); });
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending next/tick callbacks so none run against a destroyed activity.
        ui.removeCallbacksAndMessages(null);
        // If start was never pressed, running is false and there is nothing to stop.
        if (running && sync != null && idx < ORDER.length) { // 끝까지 완수하면 finishAndUpload 가 이미 닫았다
            try {
                sync.stop();
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }
}
