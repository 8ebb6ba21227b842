/*
 * Uploads recording directories one at a time on a single worker thread. After a successful
 * upload, each directory is polled for its review result on its own pooled thread, and each one
 * gets its own result notification. The static active set drops duplicate requests for the same
 * path. The pending counter tracks accepted requests, and finished() stops the service when the
 * count reaches zero. A partial wake lock taken in onCreate keeps the CPU running while work is in
 * progress, for at most two hours.
 */
package com.ralbenor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// 백그라운드 업로드·처리 대기 — 녹화가 끝나도 처리는 계속된다.
public class ProcessService extends Service {

    private static final int ID_WORK = 1;
    private static final String CH_WORK = "work";
    private static final String CH_REWARD = "reward";

    /**
     * Absolute paths that are queued or still being processed. Because it is static, it is shared
     * by every service instance in the process. A path leaves the set only after its upload fails
     * or its waiting ends, so repeated enqueues for the same path in between are ignored.
     */
    private static final Set<String> active = Collections.synchronizedSet(new HashSet<>());

    static void enqueue(Context c, File dir) {
        // Set.add returns false when the path is already present, so a duplicate request never
        // reaches the service.
        if (!active.add(dir.getAbsolutePath())) return;
        Intent i = new Intent(c, ProcessService.class)
                .putExtra("dir", dir.getAbsolutePath());
        // A service started this way must call startForeground soon afterwards, which is why
        // onStartCommand does that first, before anything else.
        c.startForegroundService(i);
    }

    private final ExecutorService uploads = Executors.newSingleThreadExecutor();  // 업로드: 하나씩
    private final ExecutorService waits = Executors.newCachedThreadPool();        // 검수 대기: 영상별 병렬
    private PowerManager.WakeLock lock;
    /**
     * Guarded by this object's monitor. It goes up once per accepted intent and down once in
     * finished() for each of them.
     */
    private int pending; // 아직 끝나지 않은 작업 수

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(Lang.wrap(base)); }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH_WORK,
                getString(R.string.ch_work), NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CH_REWARD,
                getString(R.string.ch_reward), NotificationManager.IMPORTANCE_HIGH));
        lock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralbenor:process");
        // 최대 2시간까지만 잡는다.
        lock.acquire(2 * 60 * 60 * 1000L);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = note(CH_WORK, getString(R.string.n_work_title),
                getString(R.string.n_work_text), true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID_WORK, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID_WORK, n);
        }

        // A null intent, or one without the dir extra, only refreshes the foreground notification
        // and leaves pending unchanged.
        String path = intent == null ? null : intent.getStringExtra("dir");
        if (path != null) {
            synchronized (this) { pending++; }
            uploads.execute(() -> {
                File dir = new File(path);
                boolean uploaded = upload(dir);
                // Polling moves to the waits pool so a wait of up to 30 minutes does not hold up
                // the next upload. Both branches remove the path and call finished() exactly once.
                if (uploaded) waits.execute(() -> { await(dir); active.remove(path); finished(); });
                else          { active.remove(path); finished(); }
            });
        }
        // START_REDELIVER_INTENT makes the system restart the service with this same intent if the
        // process dies.
        return START_REDELIVER_INTENT; // 죽으면 같은 요청으로 다시 살아난다
    }

    // 아직 보내지 않았거나 중간에 끊긴 영상을 다시 등록한다.
    static void resume(Context c) {
        for (File d : Store.sessions(c)) {
            String s = Uploader.localState(d).optString("state");
            // optString returns "" for a missing state, so such directories are skipped.
            // Directories marked upload_failed are also not re-enqueued here.
            if (s.equals("saved") || s.equals("uploading")) enqueue(c, d);
        }
    }

    // 모든 작업이 끝나면 포그라운드 알림을 내리고 서비스를 멈춘다.
    private synchronized void finished() {
        // Only the call that brings the count to zero removes the ongoing notification and stops
        // the service.
        if (--pending == 0) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
    }

    // 서버에 보낸다 — 보내기 전에 데이터서버를 찾는다.
    private boolean upload(File dir) {
        String title = Uploader.localState(dir).optString("title", getString(R.string.recording));
        try {
            // 이미 보냈다면 다시 보내지 않는다.
            if (!Uploader.localState(dir).has("state")
                    || "upload_failed".equals(Uploader.localState(dir).optString("state"))
                    || "saved".equals(Uploader.localState(dir).optString("state"))
                    || "uploading".equals(Uploader.localState(dir).optString("state"))) {
                // Any other existing state means the upload already happened, so sending is
                // skipped. The method still returns true, so the directory still goes on to
                // polling.
                Discover.ensure(this);
                // The callback passes both step and pct, but only pct is shown, by rewriting the
                // single ongoing notification.
                Uploader.upload(this, dir, (step, pct) ->
                        progress(getString(R.string.n_uploading, title, pct),
                                 getString(R.string.n_uploading_text)));
            }
            return true;
        } catch (Exception e) {
            // Any exception marks the directory as failed. The notification id comes from the
            // directory name, so a later failure for the same directory replaces this one.
            Uploader.save(dir, "state", "upload_failed");
            note(CH_REWARD, getString(R.string.n_upload_failed, title),
                    getString(R.string.n_upload_failed_text), false, dir.getName().hashCode());
            return false;
        }
    }

    // 검수와 지급이 끝날 때까지 최대 30분 기다린다.
    private void await(File dir) {
        String title = Uploader.localState(dir).optString("title", getString(R.string.recording));
        // If status or sleep throws, waiting ends silently with no result notification, and the
        // caller still clears the path.
        try {
            // The deadline is 1,800,000 ms away. At 20 s per round that allows about 90 polls.
            long stop = System.currentTimeMillis() + 30 * 60 * 1000L;
            while (System.currentTimeMillis() < stop) {
                JSONObject st = Uploader.status(this, dir);
                String state = st.optString("state");
                boolean paid = st.optJSONObject("payout") != null;
                // "done" ends the wait only once a payout object exists; "done" without a payout
                // keeps polling.
                if ((state.equals("done") && paid) || state.equals("rejected")
                        || state.equals("failed") || state.equals("collected")) {
                    result(dir, title, st); return;
                }
                progress(getString(R.string.n_reviewing, title), getString(R.string.n_reviewing_text));
                Thread.sleep(20000);
            }
        } catch (Exception ignored) { }
    }

    // 처리 중 — 하나만 지속 알림 한 자리에서 수치가 갱신된다.
    private void progress(String title, String text) {
        getSystemService(NotificationManager.class).notify(ID_WORK,
                note(CH_WORK, title, text, true));
    }

    // 결과 — 영상마다 따로 띄운다.
    private void result(File dir, String title, JSONObject st) {
        // The notified flag is saved with the directory, so a redelivered or resumed run does not
        // show the same result twice.
        if (Uploader.localState(dir).optBoolean("notified")) return; // 한 번만
        Uploader.save(dir, "notified", true);
        String state = st.optString("state");
        if (state.equals("done")) {
            JSONObject py = st.optJSONObject("payout");
            // Uses the payout amount when a payout object exists, otherwise the top-level reward
            // field.
            int amt = py != null ? py.optInt("amount") : st.optInt("reward");
            // The destination label is shown only when the payout status is "sent"; in every other
            // case the notification offers a link to get paid instead.
            boolean sent = py != null && py.optString("status").equals("sent");
            note(CH_REWARD, getString(R.string.n_paid, title, amt),
                    sent ? getString(R.string.paid_to, py.optString("label"))
                         : getString(R.string.link_to_get_paid),
                    false, dir.getName().hashCode());
        } else if (state.equals("collected")) {
            note(CH_REWARD, getString(R.string.n_collected, title),
                    getString(R.string.n_collected_text), false, dir.getName().hashCode());
        } else if (state.equals("rejected") || state.equals("failed")) {
            note(CH_REWARD, getString(R.string.n_rejected, title),
                    getString(R.string.n_rejected_text, st.optString("error", getString(R.string.rejected_default))),
                    false, dir.getName().hashCode());
        }
    }

    private Notification note(String ch, String title, String text, boolean ongoing) {
        // Tapping the notification reopens HomeActivity, with the CLEAR_TOP and SINGLE_TOP flags
        // added.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, ch)
                .setSmallIcon(R.drawable.ic_note)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setOngoing(ongoing).setAutoCancel(!ongoing)
                .setContentIntent(open).build();
    }

    private void note(String ch, String title, String text, boolean ongoing, int id) {
        // Masking keeps the low 20 bits, 0 to 1,048,575, so ids fall between 1000 and 1,049,575
        // and never equal ID_WORK. For example, a hash of -1 gives 0xFFFFF, which becomes id
        // 1,049,575.
        getSystemService(NotificationManager.class).notify(1000 + (id & 0xFFFFF),
                note(ch, title, text, ongoing));
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() {
        // The timed lock may already have expired, so it is checked with isHeld before being
        // released.
        if (lock != null && lock.isHeld()) lock.release();
        uploads.shutdownNow();
        super.onDestroy();
    }
}
