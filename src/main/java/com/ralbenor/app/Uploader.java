/*
 * Talks to the backend over HTTP and keeps each session's progress in a local upload.json file.
 * Every request starts in open, which sets the server URL, token, language and timeouts, and ends
 * in json, which turns error statuses into HttpError and wraps a top-level array under "list".
 * upload sends each present session file with a PUT and then POSTs a process request. status,
 * refreshPending and save fold results into upload.json through merge, and localState and
 * signature read that file back.
 */
package com.ralbenor.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** HTTP client for the backend (plain HttpURLConnection). */
final class Uploader {
    private Uploader() {}

    // ---- tiny JSON-over-HTTP helpers --------------------------------------

    private static HttpURLConnection open(Context c, String method, String path) throws Exception {
        // The path is appended directly to the server base, so it must begin with "/". Connecting
        // may take up to 8 seconds and each read up to 60 seconds.
        HttpURLConnection h = (HttpURLConnection) new URL(Store.server(c) + path).openConnection();
        h.setRequestMethod(method);
        h.setRequestProperty("X-DC-Token", Store.token(c));
        h.setRequestProperty("X-DC-Lang", Store.lang(c));
        h.setConnectTimeout(8000);
        h.setReadTimeout(60000);
        return h;
    }

    private static JSONObject json(HttpURLConnection h) throws Exception {
        int code = h.getResponseCode();
        // For status 400 and above the error stream is read so the server's error body is kept; if
        // there is no stream, the body becomes "{}".
        InputStream in = code < 400 ? h.getInputStream() : h.getErrorStream();
        String body = in == null ? "{}" : new String(in.readAllBytes(), "UTF-8");
        // The exception message carries the raw body, which reason later parses.
        if (code >= 400) throw new HttpError(code, body);
        // A top-level array such as [1,2] becomes {"list":[1,2]}, so every caller receives a
        // JSONObject.
        if (body.trim().startsWith("[")) return new JSONObject().put("list", new JSONArray(body));
        return new JSONObject(body);
    }

    static final class HttpError extends Exception {
        final int code;
        HttpError(int code, String body) { super("HTTP " + code + ": " + body); this.code = code; }
    }

    /**
     * Headers are set only when a body is present, and the fixed length tells the connection
     * exactly how many bytes will follow.
     */
    static JSONObject call(Context c, String method, String path, byte[] body, String ct) throws Exception {
        HttpURLConnection h = open(c, method, path);
        h.setRequestProperty("X-DC-Device", Store.deviceId(c));
        if (body != null) {
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", ct);
            h.setFixedLengthStreamingMode(body.length);
            try (OutputStream o = h.getOutputStream()) { o.write(body); }
        }
        return json(h);
    }

    static JSONObject callJson(Context c, String method, String path, JSONObject body) throws Exception {
        // With a null body nothing is sent and no Content-Type header is set.
        return call(c, method, path, body == null ? null : body.toString().getBytes("UTF-8"), "application/json");
    }

    /** friendlier reason text: the backend's "detail" when the message carries a JSON body */
    static String reason(Exception e) {
        // String.valueOf turns a null message into "null". For "HTTP 400: {\"detail\":\"bad\"}"
        // the text from the first "{" is parsed and "bad" is returned. A JSON part without
        // "detail", or one that fails to parse, returns the whole message.
        String m = String.valueOf(e.getMessage());
        int i = m.indexOf("{");
        if (i >= 0) try { return new JSONObject(m.substring(i)).optString("detail", m); } catch (Exception ig) {}
        return m;
    }

    // ---- Missions sync; sets Uploader.changed -----------------------------

    static volatile boolean changed = false;

    static JSONArray missions(Context c) throws Exception {
        HttpURLConnection h = open(c, "GET", "/api/missions");
        // The age band is URL-encoded for the header value, and the gender header is left out when
        // it is empty.
        h.setRequestProperty("X-DC-Age", URLEncoder.encode(Store.ageBand(c), "UTF-8"));
        if (!Store.gender(c).isEmpty()) h.setRequestProperty("X-DC-Gender", Store.gender(c));
        JSONObject j = json(h);
        // The catalog is saved before "missions" is read, so a reply without that key still
        // updates changed and then throws.
        changed = Store.saveCatalog(c, j);
        return j.getJSONArray("missions");
    }

    // ---- Upload a captured session directory, one PUT per file -----------

    interface Progress { void on(String state, int percent); }

    static final String[] FILES = {
            "meta.json", "video.mp4", "video_frames.csv", "audio.wav", "audio.json",
            "phone_imu.csv", "beacon.csv", "watch_imu.csv", "watch_audio.wav",
            "watch_audio.json", "watch_vib.csv", "watch_hr.csv", "watch_skin.csv",
            "clock_sync.csv", "phone_server_sync.csv" };

    static void upload(Context c, File dir, Progress p) throws Exception {
        // Sizes of all present files are summed first, so the percentage covers the whole session.
        // With files of 100 KB and 300 KB, finishing the first one reports 25.
        long total = 0, done = 0;
        for (String name : FILES) {
            File f = new File(dir, name);
            if (f.exists()) total += f.length();
        }
        // Writing "uploading" before any PUT lets refreshPending find the session and poll it.
        save(dir, "state", "uploading");

        for (String name : FILES) {
            File f = new File(dir, name);
            if (!f.exists()) continue;
            HttpURLConnection h = open(c, "PUT", "/api/sessions/" + dir.getName() + "/files/" + name);
            h.setDoOutput(true);
            h.setFixedLengthStreamingMode(f.length());
            try (OutputStream o = h.getOutputStream(); FileInputStream in = new FileInputStream(f)) {
                byte[] b = new byte[64 * 1024];
                int k;
                while ((k = in.read(b)) > 0) {
                    o.write(b, 0, k);
                    done += k;
                    // The product 100*done is computed as a long, and Math.max keeps the divisor
                    // at least 1 when every file is empty.
                    p.on(c.getString(R.string.state_uploading), (int) (100 * done / Math.max(1, total)));
                }
            }
            // A failing PUT throws here and stops the remaining files, leaving the local state at
            // "uploading".
            json(h);
        }

        HttpURLConnection h = open(c, "POST", "/api/sessions/" + dir.getName() + "/process");
        merge(dir, json(h));
    }

    static JSONObject status(Context c, File dir) throws Exception {
        JSONObject s = json(open(c, "GET", "/api/sessions/" + dir.getName() + "/status"));
        merge(dir, s);
        return s;
    }

    /** Poll server state for in-flight sessions and persist the results. */
    static void refreshPending(Context c) {
        // Only sessions that are still in flight, or are done but lack a settled payout, are
        // polled. Sessions after a failed poll wait until the next call.
        for (File d : Store.sessions(c)) {
            JSONObject u = localState(d);
            String st = u.optString("state");
            JSONObject py = u.optJSONObject("payout");
            // also re-poll "done" ones while the payout is missing or waiting for an account
            boolean wanted = st.equals("queued") || st.equals("processing") || st.equals("uploading")
                    || (st.equals("done") && (py == null || py.optString("status").equals("waiting_account")));
            if (wanted) {
                try { status(c, d); } catch (Exception ignore) { return; /* stop on the first failure */ }
            }
        }
    }

    /** A cheap fingerprint of all session states, to detect changes for list refresh. */
    static String signature(Context c) {
        // Each session contributes its name, state, reward, appeal_extra and payout status, and a
        // missing number adds 0.
        StringBuilder sb = new StringBuilder();
        for (File d : Store.sessions(c)) {
            JSONObject u = localState(d);
            JSONObject py = u.optJSONObject("payout");
            sb.append(d.getName()).append(u.optString("state"))
                    .append(u.optInt("reward")).append(u.optInt("appeal_extra"))
                    .append(py == null ? "" : py.optString("status")).append(';');
        }
        return sb.toString();
    }

    // ---- local meta/upload-state persistence ------------------------------

    static JSONObject localState(File dir) {
        try {
            File sf = new File(dir, "upload.json");
            // Any read or parse failure yields an empty object, so the state then reads as "".
            JSONObject o = sf.exists() ? new JSONObject(Files.read(sf)) : new JSONObject();
            File mf = new File(dir, "meta.json");
            if (mf.exists()) {
                JSONObject m = new JSONObject(Files.read(mf)).getJSONObject("mission");
                // Title and mission_id are added to the returned object only; they are never
                // written to upload.json.
                o.put("title", m.optString("title")).put("mission_id", m.optString("id"));
            }
            return o;
        } catch (Exception e) { return new JSONObject(); }
    }

    static void save(File dir, String k, Object v) {
        try { merge(dir, new JSONObject().put(k, v)); } catch (Exception ignore) {}
    }

    /**
     * The method is synchronized, so two callers cannot interleave their read and write and lose
     * each other's keys. Keys in add overwrite existing ones, and all other keys are kept.
     */
    static synchronized void merge(File dir, JSONObject add) throws Exception {
        File f = new File(dir, "upload.json");
        JSONObject o = f.exists() ? new JSONObject(Files.read(f)) : new JSONObject();
        Iterator<String> it = add.keys();
        while (it.hasNext()) { String key = it.next(); o.put(key, add.get(key)); }
        Files.write(f, o.toString(2));
    }

    /** Localized label for a session state. */
    static String stateLabel(Context c, String state) {
        // "queued" and "processing" share one label, and any unknown or empty state gets the saved
        // label.
        switch (state) {
            case "collected": return c.getString(R.string.state_collected);
            case "uploading": return c.getString(R.string.state_uploading);
            case "processing": case "queued": return c.getString(R.string.state_processing);
            case "done": return c.getString(R.string.state_done);
            case "rejected": return c.getString(R.string.state_rejected);
            case "failed": return c.getString(R.string.state_failed);
            case "upload_failed": return c.getString(R.string.upload_again);
            default: return c.getString(R.string.state_saved);
        }
    }
}
