/*
 * Shows one mission, named by the "mission" intent extra, as an intro card followed by a tappable
 * list of situations. onCreate only reads the id. onResume rebuilds the whole page from Store each
 * time, so completion marks reflect recordings made in the meantime. If loading or parsing throws,
 * a page with an error message replaces the content. Each row opens RecordActivity with the
 * mission id and that row's situation string.
 */
package com.ralbenor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 미션 안내 - 소개와 상황 목록, 녹화 시작. */
public class MissionActivity extends BaseActivity {

    /**
     * Set once in onCreate and used on every onResume.
     */
    private String id;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        id = getIntent().getStringExtra("mission");
    }

    @Override
    protected void onResume() {
        super.onResume();   // 돌아올 때마다 완료 표시를 다시 그린다
        try {
            render(Store.mission(this, id));
        } catch (Exception e) {
            Ui.page(this, getString(R.string.mission), true).addView(
                    Ui.text(this, getString(R.string.mission_read_fail), 14f, Ui.SUB, false));
        }
    }

    /**
     * title, situations, purpose and guide are read with getString and getJSONArray, which throw
     * when a key is missing. The caller catches this. sponsor and primitives are optional.
     */
    private void render(JSONObject m) throws Exception {
        LinearLayout body = Ui.page(this, m.getString("title"), true);
        JSONArray sits = m.getJSONArray("situations");
        Set<String> done = Store.doneSituations(this, id);
        // Only the mission whose id matches Store's today mission gets the bonus chip.
        boolean today = id.equals(Store.todayMission(this));

        // ── 미션 소개 카드 ──
        LinearLayout c = Ui.card(this);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout tile = Ui.iconTile(this, Icon.TARGET, Ui.PRIMARY, Ui.PRIMARY_SOFT, 52);
        head.addView(tile, Ui.margins(this, Ui.dp(this, 52), Ui.dp(this, 52), 0, 0, 0, 14, 0));
        LinearLayout words = new LinearLayout(this);
        words.setOrientation(LinearLayout.VERTICAL);
        words.addView(Ui.text(this, m.getString("title"), 20f, Ui.INK, true));
        // optString returns an empty string when sponsor is absent, and then the sponsor line and
        // its newline are left out.
        String sponsor = m.optString("sponsor");
        TextView purpose = Ui.text(this,
                (sponsor.isEmpty() ? "" : getString(R.string.sponsor_line, sponsor) + "\n")
                        + getString(R.string.purpose_line, m.getString("purpose")),
                13f, Ui.SUB, false);
        purpose.setPadding(0, Ui.dp(this, 5), 0, 0);
        words.addView(purpose);
        head.addView(words, Ui.weight());
        c.addView(head);

        int per = Store.perMission(this);
        LinearLayout rw = new LinearLayout(this);
        rw.setGravity(Gravity.CENTER_VERTICAL);
        rw.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 8));
        rw.addView(Ui.text(this, Ui.plusWon(this, per), 26f, Ui.PRIMARY, true));
        if (today) {
            // The bonus is half the per-mission amount using integer division: 1500 gives 750 and
            // 1001 gives 500.
            TextView b = Ui.chip(this, getString(R.string.today_bonus_amount, per / 2),
                    Ui.ACCENT_INK, Ui.ACCENT_SOFT);
            rw.addView(b, Ui.margins(this, WRAP_CONTENT, WRAP_CONTENT, 0, 10, 0, 0, 0));
        }
        c.addView(rw);
        c.addView(Ui.text(this, getString(R.string.per_minute, m.getString("guide")),
                14f, Ui.SUB, false));

        JSONArray prims = m.optJSONArray("primitives");
        if (prims != null) {
            // Step names are translated only for Korean. Otherwise the empty object makes
            // optString fall back to the raw name, so ["a", "b"] shows as "a → b".
            JSONObject ko = Store.lang(this).equals("ko")
                    ? Store.primitivesKo(this) : new JSONObject();
            StringBuilder seq = new StringBuilder();
            for (int i = 0; i < prims.length(); i++) {
                if (i > 0) seq.append(" → ");
                seq.append(ko.optString(prims.getString(i), prims.getString(i)));
            }
            TextView q = Ui.text(this, getString(R.string.steps_seq, seq.toString()),
                    13f, Ui.PRIMARY_DARK, true);
            q.setPadding(0, Ui.dp(this, 10), 0, 0);
            c.addView(q);
        }
        // 완료 진행도
        TextView n = Ui.text(this, getString(R.string.situations_done, done.size(), sits.length()),
                13f, Ui.INK, true);
        n.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 8));
        c.addView(n);
        // The bar shows the done fraction, for example 2 of 5 gives 0.4. The zero check avoids a
        // 0/0 NaN when the mission has no situations.
        c.addView(Ui.progress(this, sits.length() == 0 ? 0
                        : (float) done.size() / sits.length()),
                new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 6)));
        // 미션 팁
        TextView tip = Ui.text(this, getString(R.string.mission_tip), 13f, Ui.ACCENT_INK, false);
        tip.setBackground(Ui.round(Ui.ACCENT_SOFT, Ui.dp(this, 14)));
        tip.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                Ui.dp(this, 14), Ui.dp(this, 12));
        c.addView(tip, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 16, 0, 0));
        Ui.add(this, body, c);

        // ── 상황 목록 ──
        body.addView(Ui.sectionTitle(this, getString(R.string.situations_pick_title)));
        LinearLayout list = Ui.listCard(this);
        for (int i = 0; i < sits.length(); i++) {
            // A fresh local in each iteration, so each row's click lambda captures its own
            // situation.
            String s = sits.getString(i);
            // Completion is matched by the situation string itself, not its position.
            boolean d = done.contains(s);
            LinearLayout r = Ui.row(this, -1, 0, 0, Store.situationLabel(this, m, i),
                    d ? getString(R.string.recorded_done) : null,
                    Ui.chip(this, getString(d ? R.string.again : R.string.record_chip),
                            d ? Ui.SUB : Ui.PRIMARY_DARK,
                            d ? Ui.FIELD : Ui.PRIMARY_SOFT),
                    v -> startActivity(new Intent(this, RecordActivity.class)
                            .putExtra("mission", id).putExtra("situation", s)));
            // 번호 자리에 완료 체크
            TextView num = Ui.text(this, d ? "✓" : String.valueOf(i + 1),
                    14f, d ? Ui.OK : Ui.SUB, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.round(d ? Ui.OK_SOFT : Ui.FIELD, Ui.dp(this, 16)));
            // Index 0 puts the badge ahead of the row's other children. It shows a check instead
            // of the number once the situation is recorded.
            r.addView(num, 0, Ui.margins(this, Ui.dp(this, 32), Ui.dp(this, 32), 0, 0, 0, 14, 0));
            list.addView(r);
        }
        Ui.add(this, body, list);
    }
}
