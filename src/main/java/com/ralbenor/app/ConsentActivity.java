/*
 * Collects consent before data collection. A video checkbox and an age band are required, while
 * the bio checkbox and gender are optional. Gender is saved as soon as a chip is tapped, whereas
 * consent, bio and age are saved only when the start button passes validation. After saving, a
 * background thread checks the server's people list for the user's own entry. If none exists, it
 * creates one and opens FaceActivity. The screen closes afterwards whether or not that succeeded.
 */
package com.ralbenor.app;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsentActivity extends BaseActivity {

    /**
     * Empty until an age chip is tapped, and while empty the start button refuses to proceed.
     */
    private String age = "";

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout body = Ui.page(this, getString(R.string.consent_title), false, Lang.button(this));

        // 보호 조치 소개 — 동의의 맥락을 먼저 제공
        LinearLayout c = Ui.card(this);
        c.addView(Ui.text(this, getString(R.string.consent_protect), 16, Ui.INK, true));
        TextView t = Ui.text(this, getString(R.string.consent_points), 14, Ui.SUB, false);
        t.setPadding(0, Ui.dp(this, 8), 0, 0);
        c.addView(t);
        Ui.add(this, body, c);

        // 영상 수집 동의 (필수) + 생체신호 선택 동의 (별도)
        LinearLayout c2 = Ui.card(this);
        final CheckBox video = new CheckBox(this);
        video.setText(R.string.consent_video);
        video.setTextColor(Ui.INK);
        c2.addView(video);
        final CheckBox bio = new CheckBox(this);
        bio.setText(R.string.consent_bio);
        bio.setTextColor(Ui.INK);
        c2.addView(bio);
        Ui.add(this, body, c2);

        LinearLayout c3 = Ui.card(this);
        c3.addView(Ui.text(this, getString(R.string.age_band), 15, Ui.INK, true));
        LinearLayout row = new LinearLayout(this);
        final List<TextView> chips = new ArrayList<>();
        final String[] ageVals = getResources().getStringArray(R.array.age_band_values);
        final String[] ageNames = getResources().getStringArray(R.array.age_bands);
        // ageVals and ageNames are read by the same index, so ageNames needs at least as many
        // entries as ageVals.
        for (int i = 0; i < ageVals.length; i++) {
            final String a = ageVals[i];
            final TextView ch = Ui.chip(this, ageNames[i], Ui.SUB, Ui.BG);
            // Highlights only the tapped chip. The chips list is complete by the time any click
            // arrives, since clicks come after the loop ends.
            ch.setOnClickListener(v -> {
                age = a;
                for (TextView x : chips) {
                    boolean on = x == ch;
                    x.setTextColor(on ? Ui.PRIMARY_DARK : Ui.SUB);
                    x.setBackground(Ui.round(on ? Ui.PRIMARY_SOFT : Ui.BG, Ui.dp(this, 99)));
                }
            });
            chips.add(ch);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 6);
            lp.topMargin = Ui.dp(this, 8);
            row.addView(ch, lp);
        }
        c3.addView(row);
        // 성별(선택)
        TextView gl = Ui.text(this, getString(R.string.gender_label), 15, Ui.INK, true);
        gl.setPadding(0, Ui.dp(this, 16), 0, 0);
        c3.addView(gl);
        LinearLayout genderRow = new LinearLayout(this);
        final List<TextView> genderChips = new ArrayList<>();
        // Each pair holds the stored value and its label; the third choice stores an empty string.
        final String[][] genders = {
            {"female", getString(R.string.gender_female)},
            {"male", getString(R.string.gender_male)},
            {"", getString(R.string.gender_none)}};
        for (final String[] g : genders) {
            final TextView ch = Ui.chip(this, g[1], Ui.SUB, Ui.BG);
            ch.setOnClickListener(v -> {
                // Saved on every tap, independent of the start button and of validation.
                Store.setGender(this, g[0]);
                for (TextView x : genderChips) {
                    boolean on = x == ch;
                    x.setTextColor(on ? Ui.PRIMARY_DARK : Ui.SUB);
                    x.setBackground(Ui.round(on ? Ui.PRIMARY_SOFT : Ui.BG, Ui.dp(this, 99)));
                }
            });
            genderChips.add(ch);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 6);
            lp.topMargin = Ui.dp(this, 8);
            genderRow.addView(ch, lp);
        }
        c3.addView(genderRow);
        Ui.add(this, body, c3);

        Ui.add(this, body, Ui.button(this, getString(R.string.consent_start), true, v -> {
            // Both the video consent and an age band are required; bio and gender may be left
            // unset.
            if (!video.isChecked() || age.isEmpty()) {
                Toast.makeText(this, R.string.consent_need, Toast.LENGTH_SHORT).show();
                return;
            }
            Store.setConsent(this, true, bio.isChecked(), age); // 기기 저장 후에만 서버로
            final boolean wantBio = bio.isChecked();
            // 동의 직후 본인 등록 보장
            final String self = getResources().getStringArray(R.array.relation_values)[0];
            final String myName = getString(R.string.me_name);
            // Network calls run off the main thread. A failure skips registration and is shown, and
            // the screen still closes.
            new Thread(() -> {
                try {
                    JSONObject r = Uploader.callJson(this, "GET", "/api/people", null);
                    boolean hasMe = false;
                    JSONArray ps = r.optJSONArray("people");
                    // If the response has no people array, the loop does not run and a new entry
                    // is created.
                    for (int i = 0; ps != null && i < ps.length(); i++)
                        hasMe |= ps.optJSONObject(i).optString("relation").equals(self);
                    if (!hasMe) {
                        // The new entry carries the chosen age band and the bio choice. The
                        // returned id is passed to FaceActivity for that entry.
                        JSONObject me = Uploader.callJson(this, "POST", "/api/people", new JSONObject()
                                .put("name", myName).put("relation", self).put("adult", true)
                                .put("age_band", age).put("agreed", true).put("bio", wantBio));
                        startActivity(new Intent(this, FaceActivity.class)
                                .putExtra("pid", me.optString("id")).putExtra("name", myName));
                    }
                } catch (Exception e) {
                    // On failure the user sees the reason, and registration is not retried here.
                    runOnUiThread(() -> Toast.makeText(this, getString(R.string.enroll_failed_line, Uploader.reason(e)), Toast.LENGTH_LONG).show());
                }
                // Runs after both success and failure, so the consent screen always closes.
                runOnUiThread(this::finish);
            }).start();
        }));
    }
}
