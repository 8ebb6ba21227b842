package com.ralbenor.app;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Logs the server's clock against the phone's while a recording runs: about once a second a row of
 * phone BOOTTIME before the request, the server's wall clock ns, phone BOOTTIME after, in
 * phone_server_sync.csv. The pairs let the offset between the two clocks be worked out later.
 */
final class ServerSync {
    private final Context c;
    private FileWriter out;
    private Thread thread;
    private volatile boolean running;

    ServerSync(Context c) { this.c = c; }

    /** Opens the file here; the requests run on their own thread (callers are on the UI thread). */
    void start(File dir) throws Exception {
        out = new FileWriter(new File(dir, "phone_server_sync.csv"));
        out.write("phone_before_ns,server_ns,phone_after_ns\n");
        out.flush();
        running = true;
        thread = new Thread(this::loop, "server-sync");
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        while (running) {
            try {
                long before = Clock.now();
                long server = serverNs();
                long after = Clock.now();
                synchronized (this) {
                    if (running) { out.write(before + "," + server + "," + after + "\n"); out.flush(); }
                }
            } catch (Exception skipped) { /* a failed request is skipped */ }
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
        }
    }

    private long serverNs() throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(Store.server(c) + "/api/time").openConnection();
        h.setRequestProperty("X-DC-Token", Store.token(c));
        h.setRequestProperty("X-DC-Lang", Store.lang(c));
        h.setConnectTimeout(2000);
        h.setReadTimeout(2000);
        try (InputStream in = h.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getLong("server_ns");
        } finally { h.disconnect(); }
    }

    /** Ends the thread and closes the file; a second call does nothing. */
    synchronized void stop() throws IOException {
        running = false;
        if (thread != null) thread.interrupt();
        if (out != null) out.close();
        out = null;
    }
}
