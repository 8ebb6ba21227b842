package com.ralbenor.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The stand-in data server (stubs/server.py) for tests: started once per JVM on a free port and
 * stopped when the JVM exits. The address is kept in a system property because each Robolectric
 * sandbox loads its own copy of this class.
 */
final class TestServer {
    private TestServer() {}

    private static final String KEY = "ralbenor.test.server";

    /** "http://127.0.0.1:<port>", starting the server on first use. */
    static String url() {
        synchronized (System.class) {
            String url = System.getProperty(KEY);
            if (url != null) return url;
            try {
                Process p = new ProcessBuilder("python3", "stubs/server.py", "0")
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
                if (line == null || !line.startsWith("listening ")) throw new IllegalStateException("server: " + line);
                url = "http://127.0.0.1:" + line.substring("listening ".length()).trim();
            } catch (java.io.IOException e) { throw new IllegalStateException(e); }
            System.setProperty(KEY, url);
            return url;
        }
    }

    /** Runs the main looper until cond holds (background work posts back to it); false on time-out. */
    static boolean until(java.util.function.BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
    }

    /** Saves the server as the app's server setting (Store key "server"). */
    static void point(Context c) {
        c.getSharedPreferences("ralbenor", 0).edit().putString("server", url()).commit();
    }
}
