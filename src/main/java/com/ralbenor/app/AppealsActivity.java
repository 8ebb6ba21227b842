/*
 * Runs the appeals screen: while it is visible, a chain of 5-second ticks fetches /api/appeals on
 * a background thread and rebuilds the list on the UI thread. Each rebuild shows a four-number
 * summary, the in-progress and decided appeals, and the locally stored rejected sessions that have
 * no appeal yet. The static ask dialog posts a new appeal and then runs a callback, which this
 * screen uses to reload. The visible flag and the main-thread Handler together start the loop in
 * onResume and stop it in onPause.
 */
package com.ralbenor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Appeals screen: a summary of all appeals, the ones still in progress, the decided ones, and the
 * rejected recordings that can still be appealed.
 */
public class AppealsActivity extends BaseActivity {

    // Reason keys sent to the server, with their display titles at the same index.
    static final String[] REASON_KEYS = { "reward", "failed", "privacy", "label", "other" };
    /**
     * Parallel to REASON_KEYS: ask reads both arrays with the same index over REASON_KEYS.length,
     * so a key added without a matching title here would overrun this array.
     */
    static final int[] REASON_NAMES = {
        R.string.reason_reward, R.string.reason_failed, R.string.reason_privacy,
        R.string.reason_label, R.string.reason_other };

    /**
     * Posts from background threads land on the main thread here, and onPause clears every pending
     * callback on it, which breaks the tick chain.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The only region that changes after onCreate; show and the offline card both clear it before
     * adding to it.
     */
    private LinearLayout list;
    /**
     * Set only in onResume and onPause; tick and the posted payout check both read it so no new
     * work starts after the screen is paused.
     */
    private boolean visible;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout body = Ui.page(this, getString(R.string.menu_appeals), true);
        TextView hint = Ui.text(this, getString(R.string.appeals_intro), 13, Ui.SUB, false);
        hint.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), Ui.dp(this, 14));
        body.addView(hint);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);
    }

    /**
     * Each resume starts one fresh tick chain, because the previous one was removed in onPause.
     */
    @Override protected void onResume() { super.onResume(); visible = true; tick(); }
    @Override protected void onPause() { super.onPause(); visible = false; ui.removeCallbacksAndMessages(null); }

    private void tick() {
        // Stops the chain even if a tick was already queued when the screen paused.
        if (!visible) return;
        load();
        // refresh the status of anything still on its way up, then check for new payouts
        new Thread(() -> { Uploader.refreshPending(this); ui.post(() -> { if (visible) Payout.checkNew(this); }); }).start();
        // onPause removes only the posted callbacks; a load thread that is already running still
        // finishes and rebuilds the list.
        ui.postDelayed(this::tick, 5000);
    }

    /**
     * On success the array goes to show on the UI thread; any exception, including a response
     * without an "appeals" array, replaces the list with a single offline card holding
     * Uploader.reason(e).
     */
    private void load() {
        new Thread(() -> {
            try {
                JSONArray appeals = Uploader.callJson(this, "GET", "/api/appeals", null)
                        .getJSONArray("appeals");
                runOnUiThread(() -> show(appeals));
            } catch (Exception e) {
                runOnUiThread(() -> { list.removeAllViews();
                    LinearLayout c = Ui.listCard(this);
                    c.addView(Ui.row(this, Icon.CLOUD, Ui.SUB, Ui.FIELD, getString(R.string.server_offline),
                        Uploader.reason(e), null, null));
                    Ui.add(this, list, c); });
            }
        }).start();
    }

    private void show(JSONArray appeals) {
        list.removeAllViews();
        // how it is going, in four numbers, before the list that backs them up
        int running = 0, accepted = 0, lost = 0, won = 0;
        // Holds the session id of every appeal whatever its state, so a decided appeal also keeps
        // its session out of the appealable list.
        Set<String> appealed = new HashSet<>();
        for (int i = 0; i < appeals.length(); i++) {
            JSONObject a = appeals.optJSONObject(i);
            String state = a.optString("state");
            appealed.add(a.optString("session_id"));
            if (state.equals("accepted")) { accepted++; won += a.optInt("extra_reward"); }
            else if (state.equals("rejected")) lost++; else running++;
        }
        LinearLayout summary = Ui.card(this); summary.setOrientation(LinearLayout.HORIZONTAL);
        String[][] cells = { { getString(R.string.in_progress), String.valueOf(running) },
                { getString(R.string.accepted), String.valueOf(accepted) },
                { getString(R.string.dismissed), String.valueOf(lost) },
                { getString(R.string.recovered), Ui.won(this, won) } };
        for (String[] c : cells) {
            LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.addView(Ui.text(this, c[0], 12, Ui.SUB, false));
            TextView v = Ui.text(this, c[1], 18, Ui.INK, true);
            v.setPadding(0, Ui.dp(this, 6), 0, 0); cell.addView(v);
            // Each cell is added with the layout params from Ui.weight, so the four numbers sit
            // side by side in one row.
            summary.addView(cell, Ui.weight());
        }
        Ui.add(this, list, summary);

        // rejections that never got a second look — anything already appealed is not offered twice
        LinearLayout eligible = Ui.listCard(this);
        // A session is identified by its file name, which is the value compared with the
        // session_id values collected above.
        for (File f : Store.sessions(this)) {
            JSONObject s = Uploader.localState(f);
            // Only sessions whose local state is "rejected" and which have no appeal on the server
            // are offered.
            if (!s.optString("state").equals("rejected") || appealed.contains(f.getName())) continue;
            TextView btn = Ui.chip(this, getString(R.string.appeal), Ui.PRIMARY_DARK, Ui.PRIMARY_SOFT);
            // this::load is the callback, so the list is reloaded after a successful submission.
            btn.setOnClickListener(v -> ask(this, f.getName(), this::load));
            eligible.addView(Ui.row(this, Icon.FILM, Ui.SUB, Ui.FIELD, Store.titleOf(this, s, getString(R.string.recording)),
                getString(R.string.rejected_line, s.optString("error", "")), btn, null));
        }

        // Same split as the counts above: done holds accepted and rejected appeals, fresh holds
        // every other state, so the section sizes match the summary figures.
        List<JSONObject> fresh = new ArrayList<>(), done = new ArrayList<>();
        for (int i = 0; i < appeals.length(); i++) {
            JSONObject a = appeals.optJSONObject(i);
            boolean ended = a.optString("state").equals("accepted") || a.optString("state").equals("rejected");
            (ended ? done : fresh).add(a);
        }
        section(getString(R.string.in_progress), fresh, getString(R.string.no_in_progress));
        section(getString(R.string.results), done, getString(R.string.no_results));

        list.addView(Ui.sectionTitle(this, getString(R.string.appealable)));
        // A placeholder row keeps the appealable card from being empty.
        if (eligible.getChildCount() == 0) {
            eligible.addView(Ui.row(this, Icon.LIST, Ui.SUB, Ui.FIELD, getString(R.string.no_rejected), getString(R.string.no_rejected_desc), null, null));
        }
        Ui.add(this, list, eligible);
    }

    /**
     * Adds the title, then either one card with the empty text or one card per appeal in the order
     * given.
     */
    private void section(String title, List<JSONObject> rows, String empty) {
        list.addView(Ui.sectionTitle(this, title));
        if (rows.isEmpty()) { LinearLayout c = Ui.listCard(this);
            c.addView(Ui.row(this, Icon.LIST, Ui.SUB, Ui.FIELD, empty, null, null, null));
            Ui.add(this, list, c); return; }
        for (JSONObject a : rows) {
            String state = a.optString("state"); int extra = a.optInt("extra_reward");
            LinearLayout card = Ui.card(this);
            LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(Ui.text(this, a.optString("reason_ko"), 17, Ui.INK, true), Ui.weight());
            // Accepted uses the OK colours, rejected the primary ones, and any other state the
            // accent ones.
            int fg = state.equals("accepted") ? Ui.OK : state.equals("rejected") ? Ui.PRIMARY_DARK : Ui.ACCENT_INK;
            int bg = state.equals("accepted") ? Ui.OK_SOFT : state.equals("rejected") ? Ui.PRIMARY_SOFT : Ui.ACCENT_SOFT;
            // An accepted appeal shows its bonus only when extra_reward is above zero; "rejected"
            // maps to not_accepted, "reprocessing" to reprocessing, and any other state to
            // reviewing.
            String tag = state.equals("accepted")
                ? (extra > 0 ? getString(R.string.accepted_plus, extra) : getString(R.string.accepted))
                : getString(state.equals("rejected") ? R.string.not_accepted
                    : state.equals("reprocessing") ? R.string.reprocessing : R.string.reviewing);
            top.addView(Ui.chip(this, tag, fg, bg));
            card.addView(top);

            // The " · detail" suffix is added only when the detail field is non-empty.
            TextView sub = Ui.text(this, getString(R.string.recording_sid, a.optString("session_id")) + (a.optString("detail").isEmpty() ? "" : " · " + a.optString("detail")), 12, Ui.SUB, false);
            sub.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 12));
            card.addView(sub);

            // Where it is, stage by stage.
            card.addView(stages(state));

            // And what, if anything, was said about it along the way.
            JSONArray steps = a.optJSONArray("steps");
            // A missing steps array means the card gets no notes.
            for (int j = 0; steps != null && j < steps.length(); j++) {
                JSONObject step = steps.optJSONObject(j);
                // The "filed" step is skipped, so only notes from later stages are listed.
                if (step.optString("stage").equals("filed")) continue;
                TextView note = Ui.text(this, "" + step.optString("note"), 13, Ui.INK, false);
                note.setPadding(0, Ui.dp(this, 8), 0, 0); card.addView(note);
            }
            Ui.add(this, list, card);
        }
    }

    /** The three places an appeal passes through, with the ones behind it filled in. */
    private View stages(String state) {
        // A decided appeal fills all three boxes, "review" fills two, and any other state,
        // including "reprocessing", fills only the first; for "review" the auto and reviewer boxes
        // are highlighted and the result box is not.
        int reached = state.equals("accepted") || state.equals("rejected") ? 3 : state.equals("review") ? 2 : 1;
        LinearLayout bar = new LinearLayout(this);
        String[] names = { getString(R.string.stage_auto), getString(R.string.stage_reviewer), getString(R.string.stage_result) };
        for (int i = 0; i < 3; i++) {
            boolean on = i < reached;
            TextView t = Ui.text(this, names[i], 12, on ? Ui.PRIMARY_DARK : Ui.LINE_DARK, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            t.setBackground(Ui.round(on ? Ui.PRIMARY_SOFT : Ui.FIELD, Ui.dp(this, 10)));
            bar.addView(t, Ui.margins(this, 0, WRAP_CONTENT, 1, 0, 0, i < 2 ? 6 : 0, 0));
        }
        return bar;
    }

    /** Shows the appeal dialog: pick a reason, add detail, and submit it for the given session. */
    static void ask(Activity a, String sid, Runnable done) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(a, 20), Ui.dp(a, 8), Ui.dp(a, 20), 0);
        // A one-element array so the click lambdas can change the chosen key; it starts at the
        // first reason.
        final String[] pick = { REASON_KEYS[0] };
        LinearLayout group = new LinearLayout(a); group.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < REASON_KEYS.length; i++) {
            final String key = REASON_KEYS[i];
            TextView b = Ui.text(a, a.getString(REASON_NAMES[i]), 15, Ui.INK, false);
            b.setTag(key);
            b.setPadding(Ui.dp(a, 14), Ui.dp(a, 11), Ui.dp(a, 14), Ui.dp(a, 11));
            // Each click stores its key and restyles every child by comparing its tag with the
            // choice, so exactly one reason is highlighted at a time.
            b.setOnClickListener(v -> { pick[0] = key; for (int j = 0; j < group.getChildCount(); j++) {
                TextView x = (TextView) group.getChildAt(j); boolean on = x.getTag().equals(pick[0]);
                x.setBackground(Ui.round(on ? Ui.PRIMARY_SOFT : 0, Ui.dp(a, 12)));
                x.setTextColor(on ? Ui.PRIMARY_DARK : Ui.INK); } });
            group.addView(b, Ui.margins(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0, 4));
        }
        // Applies the highlight for the default choice; it has to come after the loop because the
        // listener restyles all children present in the group.
        group.getChildAt(0).performClick();
        box.addView(group);
        EditText detail = Ui.input(a, a.getString(R.string.detail_hint), "", InputType.TYPE_NULL);
        box.addView(detail, Ui.margins(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));

        // Cancel just closes the dialog; Submit sends the request on a new thread so the network
        // call stays off the UI thread.
        new AlertDialog.Builder(a).setTitle(R.string.appeal).setView(box)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.submit, (d, w) -> new Thread(() -> {
                try {
                    JSONObject r = Uploader.callJson(a, "POST", "/api/sessions/" + sid + "/appeal",
                        new JSONObject().put("reason", pick[0]).put("detail", detail.getText().toString()));
                    // The response must contain a non-empty steps array: a missing or empty one
                    // throws, which shows the error toast and skips the done callback.
                    JSONArray steps = r.getJSONArray("steps");
                    String msg = steps.getJSONObject(steps.length() - 1).optString("note");
                    // The last step's note is shown as the confirmation, and done runs only after
                    // a successful submission.
                    a.runOnUiThread(() -> { Toast.makeText(a, msg, Toast.LENGTH_LONG).show(); done.run(); });
                } catch (Exception e) { a.runOnUiThread(() -> Toast.makeText(a, Uploader.reason(e), Toast.LENGTH_LONG).show()); }
            }).start()).show();
    }
}
