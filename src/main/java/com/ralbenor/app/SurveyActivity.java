/*
 * Asks two optional questions after a recording, a difficulty chip and a free-text note, and
 * writes the answers into the recording's meta.json under "survey". Submit, skip and back all lead
 * to next(), which opens the result screen with the upload flag and closes this screen, so the
 * recording is queued whichever way the user leaves. The note's hint changes when the saved
 * consent has bio set.
 */
package com.ralbenor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

/** 녹화 직후 짧은 설문. 답은 meta.json 의 "survey" 에 붙고, 이어서 업로드로 넘긴다. */
public class SurveyActivity extends BaseActivity {

    private File dir;
    /** "easy" or "hard"; empty until a chip is tapped. */
    private String level = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        dir = new File(getIntent().getStringExtra("dir"));
        JSONObject consent = Store.consentJson(this);
        // No consent, or a consent without the bio key, gives the plain hint.
        boolean bio = consent != null && consent.optBoolean("bio");
        LinearLayout body = Ui.page(this, getString(R.string.survey_title), false);

        LinearLayout c1 = Ui.card(this);
        c1.addView(Ui.text(this, getString(R.string.survey_q1), 15, Ui.INK, true));
        LinearLayout row = new LinearLayout(this);
        String[][] opts = {{"easy", getString(R.string.survey_easy)}, {"hard", getString(R.string.survey_hard)}};
        for (String[] o : opts) {
            TextView ch = Ui.chip(this, o[1], Ui.SUB, Ui.BG);
            ch.setOnClickListener(v -> {
                // Tapping again only reselects; once a chip has been tapped there is no way back
                // to no choice.
                level = o[0];
                // Recolours every chip in the row so that only the tapped one looks selected.
                for (int i = 0; i < row.getChildCount(); i++) {
                    TextView x = (TextView) row.getChildAt(i);
                    boolean on = x == ch;
                    x.setTextColor(on ? Ui.PRIMARY_DARK : Ui.SUB);
                    x.setBackground(Ui.round(on ? Ui.PRIMARY_SOFT : Ui.BG, Ui.dp(this, 99)));
                }
            });
            row.addView(ch, Ui.margins(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 8, 6, 0));
        }
        c1.addView(row);
        Ui.add(this, body, c1);

        LinearLayout c2 = Ui.card(this);
        c2.addView(Ui.text(this, getString(R.string.survey_q2), 15, Ui.INK, true));
        EditText note = Ui.input(this, getString(bio ? R.string.survey_hint_bio : R.string.survey_hint),
                "", InputType.TYPE_CLASS_TEXT);
        c2.addView(note, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 10, 0, 0));
        Ui.add(this, body, c2);

        Ui.add(this, body, Ui.button(this, getString(R.string.submit), true, v -> {
            // Submitting with no chip tapped saves an empty difficulty together with the note.
            save(level, note.getText().toString().trim());
            next();
        }));
        Ui.add(this, body, Ui.button(this, getString(R.string.skip), false, v -> next()));
    }

    /** Adds the answers to meta.json, which is the file that gets uploaded. */
    private void save(String level, String note) {
        try {
            File f = new File(dir, "meta.json");
            // A missing or unreadable meta.json throws here and ends in the failure toast, with
            // nothing written.
            JSONObject meta = new JSONObject(Files.read(f));
            meta.put("survey", new JSONObject().put("difficulty", level).put("note", note)
                    .put("answered_at", Clock.wallIso()));
            // The file is written back whole with two-space indent; the other meta keys are kept
            // and any earlier survey is replaced.
            Files.write(f, meta.toString(2));
            Toast.makeText(this, R.string.survey_saved, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // The recording is still uploaded, just without answers.
            Toast.makeText(this, R.string.survey_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void next() {
        startActivity(new Intent(this, ResultActivity.class)
                .putExtra("dir", dir.getAbsolutePath()).putExtra("upload", true));
        // finish() keeps back on the result screen from returning to the survey.
        finish();
    }

    /** Back also goes on without answers, so the recording is never left un-queued. */
    @Override public void onBackPressed() { next(); }
}
