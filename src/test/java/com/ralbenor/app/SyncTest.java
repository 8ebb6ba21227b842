package com.ralbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server clock log and finding the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each row's server time lies between wall times taken around the log; phone before <= after. */
    @Test public void serverSyncLogsServerTime() throws Exception {
        TestServer.point(app);
        File dir = app.getFilesDir();
        File csv = new File(dir, "phone_server_sync.csv");
        long wallBefore = System.currentTimeMillis() * 1_000_000L;
        ServerSync sync = new ServerSync(app);
        sync.start(dir);
        assertTrue(TestServer.until(() -> csv.length() > 60, 10000));   // header and a row
        sync.stop();
        long wallAfter = (System.currentTimeMillis() + 1) * 1_000_000L;
        List<String> rows = java.nio.file.Files.readAllLines(csv.toPath());
        assertEquals("phone_before_ns,server_ns,phone_after_ns", rows.get(0));
        for (String r : rows.subList(1, rows.size())) {
            String[] f = r.split(",");
            long server = Long.parseLong(f[1]);
            assertTrue(r, wallBefore <= server && server <= wallAfter);
            assertTrue(r, Long.parseLong(f[0]) <= Long.parseLong(f[2]));
        }
    }

    /** A saved server that answers is kept; a dead one stays when the pointer cannot be reached either. */
    @Test public void discoverKeepsTheSavedServer() throws Exception {
        TestServer.point(app);
        Discover.ensure(app);
        assertEquals(TestServer.url(), Store.server(app));
        String dead;
        try (ServerSocket s = new ServerSocket(0)) { dead = "http://127.0.0.1:" + s.getLocalPort(); }
        Store.setServer(app, dead);
        Discover.ensure(app);
        assertEquals(dead, Store.server(app));
    }
}
