/*
 * Shows the saved recording sessions with a summary card above them, giving the confirmed reward
 * total and the count under review. Each row shows its state and offers re-upload, result, preview
 * and appeal actions as the state allows. onResume draws once and starts a poll loop that
 * refreshes pending states on a worker thread. The worker compares Uploader.signature with the
 * drawn field and redraws on the UI thread only when they differ, then reschedules every 5
 * seconds. onPause clears visible and drops every posted callback, which ends the loop.
 */
package com.ralbenor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

/** 내 녹음 목록. 결과/미리듣기/이의제기 링크와 다시 업로드 버튼을 보여준다. */
public class HistoryActivity extends BaseActivity {

    /**
     * Every delayed poll and every posted worker result goes through this main-thread handler, so
     * onPause can cancel them all with one call.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True between onResume and onPause; read and written only on the UI thread, and checked both
     * before spawning a worker and again when the worker's result arrives.
     */
    private boolean visible;
    /** The signature of the states that render() last drew. */
    private volatile String drawn = "";

    /**
     * 화면이 떠 있는 동안 5초마다 서버 상태를 확인한다.
     * 화면에 그린 값과 달라졌을 때만 다시 그리고, 지급 완료 안내도 함께 띄운다.
     */
    private void poll() {
        // Each tick refreshes off the main thread and compares the signature with what render()
        // drew, so changes ProcessService saved in between are drawn too. Only then does it hop
        // back to the UI thread, so render() never runs on the worker thread.
        if (!visible) return;
        new Thread(() -> {
            Uploader.refreshPending(this);
            // The comparison runs on the worker thread; render() later recomputes drawn itself, so
            // the captured flag only decides whether a redraw happens.
            boolean changed = !drawn.equals(Uploader.signature(this));
            ui.post(() -> {
                if (!visible) return;
                if (changed) render();
                Payout.checkNew(this);
                // The loop continues only from inside this posted block, so once visible is false
                // no further tick is scheduled.
                ui.postDelayed(this::poll, 5000);
            });
        }).start();
    }

    /**
     * Removing all callbacks cancels a pending poll; a worker already running still posts, but its
     * block sees visible false and returns.
     */
    @Override protected void onPause() { super.onPause(); visible = false; ui.removeCallbacksAndMessages(null); }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        render();
        // The first poll comes 1.5 seconds after the immediate draw; later ticks are 5 seconds
        // apart.
        ui.postDelayed(this::poll, 1500);
    }

    private void render() {
        // The signature is taken before the sessions are read, so a change saved mid-draw leaves a
        // mismatch and the next poll redraws again.
        drawn = Uploader.signature(this);
        LinearLayout body = Ui.page(this, getString(R.string.menu_history), true);

        File[] ss = Store.sessions(this);
        int confirmed = 0, reviewing = 0;
        // Only done sessions add their reward, and appeal_extra is not counted here; a missing
        // state reads as saved and is counted nowhere. Example: done sessions with rewards 300 and
        // 500 plus one queued session give 800 confirmed and 1 reviewing.
        for (File d : ss) {
            JSONObject st = Uploader.localState(d);
            String s = st.optString("state", "saved");
            if (s.equals("done")) confirmed += st.optInt("reward");
            else if (s.equals("queued") || s.equals("processing") || s.equals("uploading")) reviewing++;
        }
        LinearLayout sum = Ui.card(this);
        sum.setOrientation(LinearLayout.HORIZONTAL);
        sum.addView(stat(getString(R.string.history_confirmed), Ui.won(this, confirmed), Ui.INK), Ui.weight());
        sum.addView(stat(getString(R.string.history_reviewing), getString(R.string.count_items, reviewing),
                reviewing > 0 ? Ui.PRIMARY : Ui.LINE_DARK), Ui.weight());
        Ui.add(this, body, sum);

        LinearLayout list = Ui.listCard(this);
        // The empty-state row appears only when no session directories exist at all; directories
        // lacking meta.json are skipped below, so the list can still end up empty.
        if (ss.length == 0) {
            list.addView(Ui.row(this, Icon.FILM, Ui.SUB, Ui.FIELD, getString(R.string.no_recordings),
                    getString(R.string.no_recordings_desc), null, null));
        }
        for (File d : ss) { if (new File(d, "meta.json").exists()) list.addView(item(d)); }
        Ui.add(this, body, list);
    }

    private LinearLayout stat(String label, String value, int color) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.addView(Ui.text(this, label, 13, Ui.SUB, false));
        TextView v = Ui.text(this, value, 24, color, true);
        v.setPadding(0, Ui.dp(this, 8), 0, 0);
        c.addView(v);
        return c;
    }

    private LinearLayout item(File d) {
        JSONObject st = Uploader.localState(d);
        String s = st.optString("state", "saved");
        // Characters 0-3, 4-5 and 6-7 become the date parts and 9-10 and 11-12 the hour and
        // minute; index 8 is skipped.
        String n = d.getName();
        // 디렉터리 이름 앞부분에서 날짜·시각을 글자 단위로 잘라 보여준다.
        String sub = n.length() >= 13
                ? String.format("%s.%s.%s %s:%s", n.substring(0, 4), n.substring(4, 6), n.substring(6, 8),
                        n.substring(9, 11), n.substring(11, 13))
                : n;
        if (s.equals("done")) {
            sub += " · " + getString(R.string.minutes_level, st.optDouble("minutes"), levelLabel(this, st.optString("level")));
            JSONObject py = st.optJSONObject("payout");
            // A sent payout shows its stored label, any other payout shows the get-paid hint, and
            // no payout object adds nothing.
            if (py != null) {
                sub += py.optString("status").equals("sent")
                        ? "\n" + getString(R.string.paid_done, py.optString("label"))
                        : "\n" + getString(R.string.link_to_get_paid);
            }
            if (st.optInt("appeal_extra") > 0) {
                sub += "\n" + getString(R.string.appeal_extra, st.optInt("appeal_extra"));
            }
        } else if (s.equals("collected")) {
            sub += "\n" + getString(R.string.collected_later);
        } else if (s.equals("rejected")) {
            // 저장된 사유가 없으면 기본 문구를 쓴다.
            sub += "\n" + getString(R.string.reason_line,
                    st.optString("error", getString(R.string.reason_default)));
        }

        int fg = s.equals("done") ? Ui.OK
                : (s.equals("rejected") || s.equals("failed") || s.equals("upload_failed")) ? Ui.PRIMARY_DARK : Ui.SUB;
        // The background is derived from the foreground, so a state moved into the dark-primary
        // group automatically gets the soft primary background.
        int bg = s.equals("done") ? Ui.OK_SOFT : (fg == Ui.PRIMARY_DARK ? Ui.PRIMARY_SOFT : Ui.FIELD);
        // The chip adds appeal_extra to the reward only when the reward is positive, so 500 and
        // 200 show +700. A done row with zero reward falls through to stateLabel.
        String chip = s.equals("done") && st.optInt("reward") > 0
                ? Ui.plusWon(this, st.optInt("reward") + st.optInt("appeal_extra"))
                : s.equals("saved") ? getString(R.string.before_upload) : Uploader.stateLabel(this, s);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(Ui.row(this, Icon.FILM, Ui.SUB, Ui.FIELD,
                Store.titleOf(this, st, getString(R.string.recording)), sub, Ui.chip(this, chip, fg, bg), null));
        LinearLayout acts = new LinearLayout(this);
        acts.setOrientation(LinearLayout.VERTICAL);
        acts.setPadding(Ui.dp(this, 70), 0, Ui.dp(this, 8), Ui.dp(this, 12));
        if (s.equals("saved") || s.equals("upload_failed")) {
            TextView up = Ui.button(this, getString(R.string.upload_again), false, v -> {
                // The state is reset to saved before enqueueing, and recreate() rebuilds the
                // screen so the row shows the new state.
                Uploader.save(d, "state", "saved");
                ProcessService.enqueue(this, d);
                Toast.makeText(this, R.string.uploading_toast, Toast.LENGTH_SHORT).show();
                recreate();
            });
            up.setMinHeight(Ui.dp(this, 44));
            acts.addView(up, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0, 8));
        }
        LinearLayout links = new LinearLayout(this);
        TextView more = Ui.text(this, getString(R.string.view_result), 13, Ui.PRIMARY, true);
        more.setPadding(0, Ui.dp(this, 2), Ui.dp(this, 18), 0);
        more.setOnClickListener(v -> open(d, false));
        links.addView(more);
        // Preview is linked only for done and rejected sessions.
        if (s.equals("done") || s.equals("rejected")) {
            TextView pv = Ui.text(this, getString(R.string.preview_link), 13, Ui.PRIMARY, true);
            pv.setPadding(0, Ui.dp(this, 2), Ui.dp(this, 18), 0);
            pv.setOnClickListener(v -> startActivity(new Intent(this, PreviewActivity.class).putExtra("dir", d.getAbsolutePath())));
            links.addView(pv);
        }
        // 저장만 됐거나 업로드 중인 기록에는 이의제기 링크를 두지 않는다.
        if (!s.equals("saved") && !s.equals("uploading")) {
            TextView ap = Ui.text(this, getString(R.string.appeal_link), 13, Ui.SUB, true);
            ap.setPadding(0, Ui.dp(this, 2), 0, 0);
            // 이 녹음에 대한 이의제기를 묻고, 이어서 이의제기 화면을 연다.
            ap.setOnClickListener(v -> AppealsActivity.ask(this, d.getName(), () ->
                    startActivity(new Intent(this, AppealsActivity.class))));
            links.addView(ap);
        }
        acts.addView(links, Ui.wrap());
        box.addView(acts);
        box.setGravity(Gravity.START);
        return box;
    }

    private void open(File d, boolean upload) {
        // The upload flag is always false here, because the view-result link is its only caller.
        startActivity(new Intent(this, ResultActivity.class)
                .putExtra("dir", d.getAbsolutePath()).putExtra("upload", upload));
    }

    /** 저장된 영문 값(basic/premium/bio) → 현재 언어 라벨 */
    static String levelLabel(Context c, String level) {
        // Maps the stored level to a localized label for the done-row subtitle; any other value is
        // returned unchanged.
        switch (level) {
            case "basic":   return c.getString(R.string.level_basic);
            case "premium": return c.getString(R.string.level_premium);
            case "bio":     return c.getString(R.string.level_bio);
            default:        return level;
        }
    }
}
