/*
 * Shows one recording's outcome from its local state and keeps it current. While the screen is
 * visible, poll runs every 3 s, asks the server for the status only once the recording has left
 * the phone, and then redraws. render rebuilds the page only when the state JSON text differs from
 * the last one drawn. A failed upload gets a button that sets the state back to saved and queues
 * the folder again.
 */
package com.ralbenor.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

/** 녹화 하나의 결과 - 상태, 보상, 반려 사유, 다시 업로드. */
public class ResultActivity extends BaseActivity {

    private final Handler ui = new Handler(Looper.getMainLooper());
    private File dir;
    /**
     * Gates the poll chain. A poll whose request is still running when onPause comes stops at the
     * check in its posted callback.
     */
    private boolean visible;
    /** The state last drawn; the page is rebuilt only when it changes. */
    private String shown;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        dir = new File(getIntent().getStringExtra("dir"));
        // Only the survey asks for the upload, and a recreate must not hand the folder over again.
        if (b == null && getIntent().getBooleanExtra("upload", false)) ProcessService.enqueue(this, dir);
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // Cleared so the page is drawn fresh on each return, even when the state is unchanged.
        shown = null;
        render();
        Payout.checkNew(this);
        ui.postDelayed(this::poll, 3000);
    }

    @Override protected void onPause() {
        super.onPause();
        visible = false;
        // Drops the pending poll; a request already in flight is stopped by visible instead.
        ui.removeCallbacksAndMessages(null);
    }

    /** Asks the server every 3 s while visible; failures are ignored (not sent yet, offline). */
    private void poll() {
        if (!visible) return;
        String s = Uploader.localState(dir).optString("state", "saved");
        // The states saved and upload_failed mean the server has nothing yet, so no request is
        // made. The page still redraws, because the local upload queue may have moved the state
        // on.
        boolean onServer = !s.equals("saved") && !s.equals("upload_failed");
        new Thread(() -> {
            if (onServer) try { Uploader.status(this, dir); } catch (Exception ignored) {}
            ui.post(() -> {
                if (!visible) return;
                render();
                Payout.checkNew(this);
                ui.postDelayed(this::poll, 3000);
            });
        }).start();
    }

    private void render() {
        JSONObject st = Uploader.localState(dir);
        // Comparing the whole JSON text means any changed field, such as a new reward, triggers a
        // rebuild.
        if (st.toString().equals(shown)) return;
        shown = st.toString();
        String s = st.optString("state", "saved");
        LinearLayout body = Ui.page(this, getString(R.string.result_title), true);

        LinearLayout c = Ui.card(this);
        c.addView(Ui.text(this, Store.titleOf(this, st, getString(R.string.recording)), 15, Ui.SUB, true));
        boolean bad = s.equals("rejected") || s.equals("failed") || s.equals("upload_failed");
        String head, sub;
        if (s.equals("done")) {
            // The appeal extra is added to the reward: a reward of 3000 and an appeal_extra of 500
            // show 3500. A missing field counts as 0.
            head = Ui.won(this, st.optInt("reward") + st.optInt("appeal_extra"));
            sub = getString(R.string.minutes_level, st.optDouble("minutes"),
                    HistoryActivity.levelLabel(this, st.optString("level")));
        } else if (s.equals("collected")) {
            head = Uploader.stateLabel(this, s);
            sub = getString(R.string.result_collected);
        } else if (s.equals("rejected") || s.equals("failed")) {
            head = Uploader.stateLabel(this, s);
            // A missing error falls back to the default reason text.
            sub = getString(R.string.reason_line, st.optString("error", getString(R.string.reason_default)));
        } else if (s.equals("upload_failed")) {
            head = getString(R.string.upload_failed_short);
            sub = getString(R.string.upload_failed_detail) + "\n" + getString(R.string.upload_failed_reason);
        } else {
            head = Uploader.stateLabel(this, s);
            sub = getString(R.string.result_processing);
        }
        // The heading is in OK colour for done, PRIMARY_DARK for a refusal or failure, and INK for
        // any other state.
        TextView h = Ui.text(this, head, 26, s.equals("done") ? Ui.OK : bad ? Ui.PRIMARY_DARK : Ui.INK, true);
        h.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        c.addView(h);
        c.addView(Ui.text(this, sub, 14, Ui.SUB, false));
        Ui.add(this, body, c);

        if (s.equals("upload_failed")) {
            Ui.add(this, body, Ui.button(this, getString(R.string.upload_again), true, v -> {
                // Resetting to saved first makes poll skip the server request, and the page shows
                // the in-progress text until the queue moves the state on.
                Uploader.save(dir, "state", "saved");
                ProcessService.enqueue(this, dir);
                Toast.makeText(this, R.string.uploading_toast, Toast.LENGTH_SHORT).show();
                // The state text has changed, so this call rebuilds the page without the retry
                // button.
                render();
            }));
        }
        TextView more = Ui.text(this, getString(R.string.result_detail), 13, Ui.PRIMARY, true);
        more.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), 0, 0);
        more.setOnClickListener(v -> startActivity(new Intent(this, HistoryActivity.class)));
        body.addView(more);
    }
}
