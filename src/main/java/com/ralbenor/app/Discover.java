package com.ralbenor.app;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Finds the data server before an upload: the saved one, else the one named at BuildConfig.SERVER_POINTER. */
final class Discover {
    private Discover() {}

    /** Off the UI thread. Failures are silent: the upload is tried anyway. */
    static void ensure(Context c) {
        if (answers(c, Store.server(c))) return;
        try {
            HttpURLConnection h = (HttpURLConnection) new URL(BuildConfig.SERVER_POINTER).openConnection();
            h.setConnectTimeout(3000);
            h.setReadTimeout(3000);
            String url;
            try (InputStream in = h.getInputStream()) { url = new String(in.readAllBytes(), "UTF-8").trim().replaceAll("/+$", ""); }
            if (!url.isEmpty() && answers(c, url)) Store.setServer(c, url);
        } catch (Exception ignored) { }
    }

    /** Whether GET /api/time there gives 200 within a few seconds. */
    private static boolean answers(Context c, String server) {
        try {
            HttpURLConnection h = (HttpURLConnection) new URL(server + "/api/time").openConnection();
            h.setRequestProperty("X-DC-Token", Store.token(c));
            h.setRequestProperty("X-DC-Lang", Store.lang(c));
            h.setConnectTimeout(3000);
            h.setReadTimeout(3000);
            try { return h.getResponseCode() == 200; } finally { h.disconnect(); }
        } catch (Exception e) { return false; }
    }
}
