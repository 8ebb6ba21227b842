/*
 * Builds a screen that lists the people registered on the server, with their consent and face
 * status, and a form that registers a new person. onResume calls refresh, which fetches
 * /api/people on a background thread and hands the result to show; show rebuilds the list and
 * caches the donor array that donorLabel and pickDonor read later. Tapping a row opens menu, whose
 * choices lead to face enrollment, donor choice, biometric consent toggling or deletion, and post
 * and delete re-run refresh once the server accepts. The chip callbacks write the shared relation
 * and age fields that submit reads when it posts a new person.
 */
package com.ralbenor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Consent registry: lists registered people and adds new ones with their consent. */
public class PeopleActivity extends BaseActivity {

    /**
     * Request code passed to startActivityForResult when the face enrollment screen is launched.
     */
    private static final int FACE = 7;

    private LinearLayout list;
    private EditText name;
    private CheckBox agree, adult, bio;
    /**
     * Currently selected relation code; it starts as self and the relation chip callback replaces
     * it.
     */
    private String relation;
    /**
     * Code arrays and display-name arrays are paired by index; label and chips fall back to the
     * code when a name is missing, and all stay empty until onCreate loads the resources.
     */
    private String[] relValues = {}, ageValues = {}, relNames = {}, ageNames = {};
    private String self; // relValues[0] is always self/me
    /**
     * Selected age band code; it stays empty until an age chip is tapped, and submit refuses to
     * send while it is empty.
     */
    private String age = "";
    /**
     * Donors from the last successful fetch; show replaces it, and donorLabel and pickDonor read
     * it.
     */
    private JSONArray donors = new JSONArray();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        relValues = getResources().getStringArray(R.array.relation_values);
        ageValues = getResources().getStringArray(R.array.age_band_values);
        relNames = getResources().getStringArray(R.array.relations);
        ageNames = getResources().getStringArray(R.array.age_bands);
        // The first relation code is taken as the person's own entry; every self comparison
        // (biometric box, menu, owner consent sync, submit) uses this value.
        self = relValues[0]; relation = self;
        LinearLayout body = Ui.page(this, getString(R.string.menu_people), true);

        TextView intro = Ui.text(this, getString(R.string.people_intro), 13, Ui.SUB, false);
        intro.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), Ui.dp(this, 14));
        body.addView(intro);

        list = Ui.listCard(this);
        Ui.add(this, body, list);

        body.addView(Ui.sectionTitle(this, getString(R.string.people_add_title)));
        LinearLayout card = Ui.card(this);
        name = Ui.input(this, getString(R.string.name_hint), "", 0);
        card.addView(name, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0,0,0, 12));

        card.addView(Ui.text(this, getString(R.string.relation), 13, Ui.SUB, true));
        // The initial selection is self, matching relation's starting value.
        card.addView(chips(relValues, relNames, relation, v -> {
            relation = v;
            /* Biometric consent can only be given by the person themselves. */
            bio.setEnabled(v.equals(self));
            // Clears any earlier tick so the box shows no consent for someone else; submit also
            // sends bio only for self.
            if (!v.equals(self)) bio.setChecked(false);
        }), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0,8,0, 8));

        adult = check(getString(R.string.adult_check));
        card.addView(adult);

        card.addView(Ui.text(this, getString(R.string.age_band), 13, Ui.SUB, true), Ui.margins(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0,8,0, 0));
        // An empty initial value selects no chip, so the user must tap an age band explicitly.
        card.addView(chips(ageValues, ageNames, "", v -> age = v), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0,8,0, 8));

        agree = check(getString(R.string.people_agree));
        card.addView(agree);
        // bio is assigned after the relation chips whose callback uses it, which works because
        // that callback only runs on a tap, after onCreate finishes.
        bio = check(getString(R.string.people_bio));
        card.addView(bio);

        TextView stmt = Ui.text(this, getString(R.string.kid_note), 12, Ui.PRIMARY_DARK, true);
        stmt.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), 0, Ui.dp(this, 12));
        card.addView(stmt);

        card.addView(Ui.button(this, getString(R.string.agree_add), true, v -> submit()));
        Ui.add(this, body, card);
    }

    /**
     * Reloads on every resume so changes made on the face screen show up when the user returns.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    /**
     * Linear lookup that returns the name at the index of the matching code, or the code itself
     * when none matches; an unknown relation "x" is shown as "x".
     */
    private static String label(String[] codes, String[] names, String code) {
        for (int i = 0; i < codes.length && i < names.length; i++) if (codes[i].equals(code)) return names[i];
        return code;
    }

    /**
     * Callback that receives the value code of the tapped chip.
     */
    interface Pick { void on(String v); }

    /** Single-select chips, 3 per row. */
    private LinearLayout chips(String[] values, String[] names, String initial, Pick pick) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        // all keeps every chip of the group so that a tap can repaint the whole set.
        int per = 3; LinearLayout line = null; TextView[] all = new TextView[values.length];
        for (int i = 0; i < values.length; i++) {
            // A new row starts at every third index: 0, 3, 6 and so on.
            if (i % per == 0) { line = new LinearLayout(this); box.addView(line, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0,0,0, 8)); }
            final String v = values[i];
            TextView c = Ui.chip(this, i < names.length ? names[i] : v, 0, 0);
            c.setTextSize(14); c.setGravity(Gravity.CENTER); c.setPadding(0, Ui.dp(this, 9), 0, Ui.dp(this, 9));
            all[i] = c;
            // Reports the pick first, then repaints so that only the tapped chip is filled.
            c.setOnClickListener(x -> { pick.on(v); for (TextView a : all) paintChip(a, a == c); });
            paintChip(c, v.equals(initial));
            // Width 0 with weight 1 splits each row equally among its items.
            line.addView(c, Ui.margins(this, 0, WRAP_CONTENT, 1, 0,0,8, 0));
        }
        // Pads a short last row with empty weighted views so its chips keep the width of full
        // rows; with 7 values, 7 % 3 = 1, so k runs 1 and 2 and adds two spacers, while with 6
        // values k starts at 0 and none are added.
        for (int k = values.length % per; k > 0 && k < per; k++)
            line.addView(new View(this), Ui.margins(this, 0, 1, 1, 0,0,8, 0));
        return box;
    }

    /** Selected chips are filled, unselected ones use the field tint. */
    private void paintChip(TextView c, boolean on) {
        c.setTextColor(on ? Color.WHITE : Ui.SUB);
        c.setBackground(Ui.round(on ? Ui.PRIMARY : Ui.FIELD, Ui.dp(this, 99)));
    }

    private CheckBox check(String text) {
        CheckBox c = new CheckBox(this); c.setText(text); c.setTextSize(14); c.setTextColor(Ui.INK);
        // The box is tinted with the primary colour when checked; the empty state set matches
        // every other state and gets the dark line colour.
        c.setButtonTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{Ui.PRIMARY, Ui.LINE_DARK}));
        c.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), 0, Ui.dp(this, 8));
        return c;
    }

    private void refresh() {
        // The network call runs off the main thread, and both the result and the error path are
        // posted back with runOnUiThread because views may only be touched there.
        new Thread(() -> {
            try {
                JSONObject r = Uploader.callJson(this, "GET", "/api/people", null);
                runOnUiThread(() -> show(r));
            } catch (Exception e) {
                // Any failure replaces the whole list with a single offline row.
                runOnUiThread(() -> {
                    list.removeAllViews();
                    list.addView(Ui.row(this, Icon.CLOUD, Ui.SUB, Ui.FIELD, getString(R.string.server_offline),
                            getString(R.string.check_server_in_devices), null, null));
                });
            }
        }).start();
    }

    private void show(JSONObject r) {
        // Stores locally whether the server reports the owner as registered.
        Store.setOwnerFace(this, r.optBoolean("owner_registered"));
        // A missing donors field becomes an empty array, so later lookups simply loop zero times.
        donors = r.optJSONArray("donors") != null ? r.optJSONArray("donors") : new JSONArray();
        list.removeAllViews();
        JSONArray people = r.optJSONArray("people");
        if (people == null || people.length() == 0) {
            list.addView(Ui.row(this, Icon.PERSON, Ui.SUB, Ui.FIELD, getString(R.string.none_yet),
                    getString(R.string.none_yet_desc), null, null));
            return;
        }
        for (int i = 0; i < people.length(); i++) {
            JSONObject p = people.optJSONObject(i);
            String face = p.optString("face");
            // The subtitle reads relation · age band · consent date; a timestamp of the form
            // dateTtime has T replaced by a space and is cut to its first ten characters, which
            // leaves the date part.
            StringBuilder d = new StringBuilder(
                    label(relValues, relNames, p.optString("relation")) + " · "
                    + label(ageValues, ageNames, p.optString("age_band")) + " · "
                    + getString(R.string.consented_on,
                            p.optJSONObject("consent").optString("at").replace('T', ' ').substring(0, 10)));
            JSONObject bc = p.optJSONObject("bio_consent");
            if (bc != null && bc.optBoolean("agreed"))
                d.append("\n").append(getString(R.string.bio_consented_line));
            // The owner's kept consent follows the self entry's biometric switch on the server.
            JSONObject kept = Store.consentJson(this);
            boolean bioOn = bc != null && bc.optBoolean("agreed");
            // Writes only when the stored bio flag differs from the server's, and keeps the stored
            // video flag and age band as they are.
            if (p.optString("relation").equals(self) && kept != null && kept.optBoolean("bio") != bioOn)
                Store.setConsent(this, kept.optBoolean("video"), bioOn, kept.optString("age_band"));
            // Enrolled people show their donor: "auto" gets the automatic description and any
            // other id goes through donorLabel.
            if (face.equals("enrolled"))
                d.append("\n").append(getString(R.string.virtual_person_line,
                        p.optString("donor").equals("auto") ? getString(R.string.donor_auto_desc)
                                : donorLabel(p.optString("donor"))));
            if (face.equals("failed"))
                d.append("\n").append(getString(R.string.enroll_failed_line,
                        getString(FaceActivity.errorText(p.optString("face_error_code")))));
            // Every state other than enrolled, including failed, also gets the enrollment-needed
            // line.
            if (!face.equals("enrolled")) d.append("\n").append(getString(R.string.enroll_needed_line));

            // The chip uses OK styling for enrolled, primary styling for failed and accent styling
            // for any other state.
            TextView chip = face.equals("enrolled") ? Ui.chip(this, getString(R.string.face_enrolled), Ui.OK, Ui.OK_SOFT)
                    : face.equals("failed") ? Ui.chip(this, getString(R.string.enroll_failed), Ui.PRIMARY_DARK, Ui.PRIMARY_SOFT)
                    : Ui.chip(this, getString(R.string.face_needed), Ui.ACCENT_INK, Ui.ACCENT_SOFT);
            list.addView(Ui.row(this, Icon.PERSON, face.equals("enrolled") ? Ui.OK : Ui.SUB,
                    face.equals("enrolled") ? Ui.OK_SOFT : Ui.FIELD,
                    p.optString("name"), d.toString(), chip, v -> menu(p)));
        }
    }

    /**
     * Returns a numbered label built from the donor's 1-based position in the cached list, so the
     * third donor is "n = 3", or returns the raw id when no donor matches, for example before any
     * donors have loaded.
     */
    private String donorLabel(String id) {
        for (int i = 0; i < donors.length(); i++) {
            JSONObject d = donors.optJSONObject(i);
            if (d.optString("id").equals(id)) return getString(R.string.donor_n, i + 1, d.optString("label"));
        }
        return id;
    }

    private void menu(JSONObject p) {
        String pid = p.optString("id"), nm = p.optString("name");
        boolean me = p.optString("relation").equals(self);
        boolean bioOn = p.optJSONObject("bio_consent") != null && p.optJSONObject("bio_consent").optBoolean("agreed");
        // items and acts are filled in step, so the tapped index w selects the matching action
        // key.
        List<String> items = new ArrayList<>(), acts = new ArrayList<>();
        items.add(getString(p.optString("face").equals("enrolled") ? R.string.re_enroll : R.string.enroll));
        acts.add("face");
        items.add(getString(R.string.pick_donor));
        acts.add("donor");
        // The biometric toggle is offered only on the self entry.
        if (me) {
            items.add(getString(bioOn ? R.string.bio_withdraw : R.string.bio_agree));
            acts.add("bio");
        }
        items.add(getString(R.string.withdraw_consent));
        acts.add("withdraw");
        // Any key other than face, donor or bio means withdraw, which asks for confirmation before
        // deleting.
        new AlertDialog.Builder(this).setTitle(nm).setItems(items.toArray(new String[0]), (DialogInterface d, int w) -> {
            String a = acts.get(w);
            if (a.equals("face")) enroll(pid, nm);
            else if (a.equals("donor")) pickDonor(pid);
            else if (a.equals("bio")) post("/api/people/" + pid + "/consent", jsonBio(!bioOn),
                    getString(bioOn ? R.string.bio_withdrawn : R.string.bio_agreed));
            else new AlertDialog.Builder(this).setMessage(getString(R.string.withdraw_confirm, nm))
                    .setPositiveButton(R.string.withdraw, (dd, ww) -> delete(pid))
                    .setNegativeButton(R.string.cancel, null).show();
        }).show();
    }

    /**
     * JSONObject.put throws a checked JSONException, hence the catch; the fallback is an empty
     * object.
     */
    private static JSONObject jsonBio(boolean on) {
        try { return new JSONObject().put("bio", on); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Opens the face screen with the person's id and name as extras.
     */
    private void enroll(String pid, String nm) {
        startActivityForResult(new Intent(this, FaceActivity.class)
                .putExtra("pid", pid).putExtra("name", nm), FACE);
    }

    /** Grid of donor faces; tapping one assigns it to the person. */
    private void pickDonor(String pid) {
        GridLayout g = new GridLayout(this);
        g.setColumnCount(3); g.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
        // A one-element array lets the click lambdas, which are built before the dialog exists,
        // reach it once the builder below assigns it.
        final AlertDialog[] dlg = new AlertDialog[1];
        // Each cell is the screen width minus 120dp, split across three columns; on a 1080px-wide
        // screen at 3x density that is (1080 - 360) / 3 = 240px.
        int cell = (getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 120)) / 3;
        for (int i = 0; i < donors.length(); i++) {
            JSONObject d = donors.optJSONObject(i);
            LinearLayout cellv = new LinearLayout(this);
            cellv.setOrientation(LinearLayout.VERTICAL); cellv.setGravity(Gravity.CENTER_HORIZONTAL);
            cellv.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 8));
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.round(Ui.FIELD, Ui.dp(this, 12)));
            iv.setClipToOutline(true);
            cellv.addView(iv, new LinearLayout.LayoutParams(cell, cell));
            TextView cap = Ui.text(this, d.optString("label"), 12, Ui.SUB, false);
            cellv.addView(cap);
            String id = d.optString("id");
            cellv.setOnClickListener(v -> {
                post("/api/people/" + pid + "/donor", donorJson(id), getString(R.string.donor_changed));
                // The post runs on its own thread, so the dialog closes straight away without
                // waiting for the server.
                dlg[0].dismiss();
            });
            g.addView(cellv);
            // Each thumbnail downloads on its own thread; on failure the cell keeps its rounded
            // placeholder background.
            new Thread(() -> {
                try {
                    HttpURLConnection h = (HttpURLConnection) new URL(Store.server(this)
                            + "/api/donors/" + id + ".png").openConnection();
                    try (InputStream in = h.getInputStream()) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        runOnUiThread(() -> iv.setImageBitmap(bmp));
                    }
                } catch (Exception ignored) {}
            }).start();
        }
        // The positive button assigns automatic donor choice instead of one specific face.
        dlg[0] = new AlertDialog.Builder(this).setTitle(R.string.pick_donor).setView(g)
                .setPositiveButton(R.string.donor_auto_btn,
                        (d, w) -> post("/api/people/" + pid + "/donor", donorJson("auto"), getString(R.string.donor_auto_toast)))
                .setNegativeButton(R.string.cancel, null).show();
    }

    private static JSONObject donorJson(String id) {
        try { return new JSONObject().put("donor", id); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * On success it shows ok and reloads the list; on failure it shows a long toast with the
     * reason from Uploader.
     */
    private void post(String path, JSONObject body, String ok) {
        new Thread(() -> {
            try { Uploader.callJson(this, "POST", path, body); runOnUiThread(() -> { Toast.makeText(this, ok, Toast.LENGTH_SHORT).show(); refresh(); }); }
            catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, Uploader.reason(e), Toast.LENGTH_LONG).show()); }
        }).start();
    }

    /**
     * Deletes the person and reloads the list without a success toast; failures show the reason
     * from Uploader.
     */
    private void delete(String pid) {
        new Thread(() -> {
            try { Uploader.callJson(this, "DELETE", "/api/people/" + pid, null); runOnUiThread(this::refresh); }
            catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, Uploader.reason(e), Toast.LENGTH_LONG).show()); }
        }).start();
    }

    /**
     * Checks run in order: name, adult box, agreement box, then age band; the first one that fails
     * shows its toast and stops.
     */
    private void submit() {
        // The name is trimmed, so a name made only of spaces counts as empty.
        String nm = name.getText().toString().trim();
        if (nm.isEmpty()) { Toast.makeText(this, R.string.need_name, Toast.LENGTH_SHORT).show(); return; }
        if (!adult.isChecked()) { Toast.makeText(this, R.string.adult_only, Toast.LENGTH_SHORT).show(); return; }
        if (!agree.isChecked()) { Toast.makeText(this, R.string.need_agree, Toast.LENGTH_SHORT).show(); return; }
        if (age.isEmpty()) { Toast.makeText(this, R.string.pick_age, Toast.LENGTH_SHORT).show(); return; }
        new Thread(() -> {
            try {
                // adult and agreed are sent as true because the checks above passed; bio is sent
                // as true only when relation is self.
                JSONObject body = new JSONObject()
                        .put("name", nm).put("relation", relation).put("adult", true)
                        .put("age_band", age).put("agreed", true)
                        .put("bio", bio.isChecked() && relation.equals(self));
                JSONObject res = Uploader.callJson(this, "POST", "/api/people", body);
                // Registering oneself also stores the local consent, with video set to true.
                if (relation.equals(self))
                    Store.setConsent(this, true, bio.isChecked(), age);
                runOnUiThread(() -> {
                    // Clears the text and boxes but keeps the relation and age selections, then
                    // goes straight to enrollment with the id the server returned.
                    name.setText(""); adult.setChecked(false); agree.setChecked(false); bio.setChecked(false);
                    Toast.makeText(this, getString(R.string.added_enroll, nm), Toast.LENGTH_SHORT).show();
                    enroll(res.optString("id"), nm);
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, Uploader.reason(e), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
