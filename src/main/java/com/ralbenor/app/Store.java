package com.ralbenor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Settings and local data: the "ralbenor" preferences and the recording folders. */
final class Store {
    private Store() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ralbenor", Context.MODE_PRIVATE);
    }

    private static String get(Context c, String key) {
        return prefs(c).getString(key, "");
    }

    private static void put(Context c, String key, String value) {
        prefs(c).edit().putString(key, value).apply();
    }

    // ---- settings ---------------------------------------------------------

    /** The chosen language; unset: the system language when the app has it, else "en". */
    static String lang(Context c) {
        String l = prefs(c).getString("lang", null);
        return l != null ? l : systemLang();
    }

    /**
     * Read from the system configuration, not Locale.getDefault(): Lang.wrap changes the default
     * to the app language.
     */
    private static String systemLang() {
        Locale l = Resources.getSystem().getConfiguration().getLocales().get(0);
        String code = l.getLanguage();
        if (code.equals("zh") && (l.getCountry().equals("CN") || l.getScript().equals("Hans"))) code = "zh-CN";
        return Arrays.asList(Lang.CODES).contains(code) ? code : "en";
    }

    static void setLang(Context c, String code) { put(c, "lang", code); }

    /** The server the app talks to: the saved address, else the build's default. */
    static String server(Context c) {
        String s = get(c, "server");
        return s.isEmpty() ? BuildConfig.DEFAULT_SERVER : s;
    }

    static void setServer(Context c, String url) { put(c, "server", url); }

    static String token(Context c) {
        return prefs(c).getString("token", BuildConfig.DEFAULT_TOKEN);
    }

    /** A random id made on first use and kept; synchronized so two threads can't make two. */
    static synchronized String deviceId(Context c) {
        String id = get(c, "device_id");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs(c).edit().putString("device_id", id).commit();
        }
        return id;
    }

    // ---- participant ------------------------------------------------------

    static String ageBand(Context c) { return get(c, "age_band"); }

    static String gender(Context c) { return get(c, "gender"); }

    static void setGender(Context c, String g) { put(c, "gender", g); }

    /** Keeps what was agreed, the age band and when. */
    static void setConsent(Context c, boolean video, boolean bio, String age) {
        try {
            JSONObject j = new JSONObject().put("video", video).put("bio", bio)
                    .put("age_band", age).put("at", Clock.wallIso());
            prefs(c).edit().putString("consent", j.toString()).putString("age_band", age).apply();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** The saved consent, or null when none was given yet (Home tells a first run by it). */
    static JSONObject consentJson(Context c) {
        String s = prefs(c).getString("consent", null);
        try { return s == null ? null : new JSONObject(s); } catch (JSONException e) { return null; }
    }

    static void setOwnerFace(Context c, boolean registered) {
        prefs(c).edit().putBoolean("owner_face", registered).apply();
    }

    static boolean ownerFace(Context c) { return prefs(c).getBoolean("owner_face", false); }

    // ---- payout account ---------------------------------------------------

    static void setPayout(Context c, String bank, String digits) {
        prefs(c).edit().putString("bank", bank).putString("account", digits).apply();
    }

    static String bank(Context c) { return get(c, "bank"); }

    static String account(Context c) { return get(c, "account"); }

    /** "••••" and the account's last four digits; "" when no account is saved. */
    static String maskedAccount(Context c) {
        String a = account(c);
        return a.isEmpty() ? "" : "••••" + a.substring(Math.max(0, a.length() - 4));
    }

    // ---- recordings -------------------------------------------------------

    static File sessionsDir(Context c) {
        File d = new File(c.getFilesDir(), "sessions");
        d.mkdirs();
        return d;
    }

    /** Recording folders, newest first (their names start with the date and time); never null. */
    static File[] sessions(Context c) {
        File[] fs = sessionsDir(c).listFiles(File::isDirectory);
        if (fs == null) return new File[0];
        Arrays.sort(fs, Collections.reverseOrder());
        return fs;
    }

    /** A recording's title kept in its meta.json (state from Uploader.localState), else fallback. */
    static String titleOf(Context c, JSONObject state, String fallback) {
        String t = state.optString("title");
        return t.isEmpty() ? fallback : t;
    }

    // ---- mission catalog (the last GET /api/missions answer) --------------

    /** Keeps the answer whole; true when it differs from the one kept before. */
    static boolean saveCatalog(Context c, JSONObject json) {
        String s = json.toString();
        if (s.equals(prefs(c).getString("catalog", null))) return false;
        put(c, "catalog", s);
        return true;
    }

    private static JSONObject catalog(Context c) {
        try { return new JSONObject(prefs(c).getString("catalog", "{}")); } catch (JSONException e) { return new JSONObject(); }
    }

    /** The catalog's missions; empty when none was kept. */
    static JSONArray missions(Context c) {
        JSONArray a = catalog(c).optJSONArray("missions");
        return a != null ? a : new JSONArray();
    }

    /** The mission with this id; throws when the catalog has none. */
    static JSONObject mission(Context c, String id) throws JSONException {
        JSONArray a = missions(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (m != null && m.optString("id").equals(id)) return m;
        }
        throw new JSONException("no mission " + id);
    }

    static String todayMission(Context c) { return catalog(c).optString("today"); }

    /** Reward per mission in won. */
    static int perMission(Context c) { return catalog(c).optInt("per_mission"); }

    /** Korean names of the primitive keys; never null. */
    static JSONObject primitivesKo(Context c) {
        JSONObject o = catalog(c).optJSONObject("primitives_ko");
        return o != null ? o : new JSONObject();
    }

    /** Label of the mission's i-th situation in the catalog's language, else its id. */
    static String situationLabel(Context c, JSONObject mission, int i) {
        JSONArray ss = mission.optJSONArray("situations");
        String id = ss == null ? "" : ss.optString(i);
        JSONObject labels = catalog(c).optJSONObject("situation_labels");
        return labels == null ? id : labels.optString(id, id);
    }

    /** Situations of a mission already recorded here (a copy the caller may change). */
    static Set<String> doneSituations(Context c, String missionId) {
        return new HashSet<>(prefs(c).getStringSet("done_" + missionId, new HashSet<>()));
    }

    static synchronized void markSituation(Context c, String missionId, String situation) {
        Set<String> s = doneSituations(c, missionId);
        s.add(situation);
        prefs(c).edit().putStringSet("done_" + missionId, s).apply();
    }
}
