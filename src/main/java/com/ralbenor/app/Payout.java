/*
 * Scans every recording session's local state for a "payout" object and announces only the payouts
 * whose status is new since the last check. Two string sets in the "payout" preferences hold the
 * session ids already announced, one for "sent" and one for "waiting_account", so each session is
 * shown at most once per status. checkNew records the new ids first and then shows one dialog.
 * That dialog is either a celebration with a synthesized chime and vibration, or a prompt that
 * opens PayoutActivity. Sent payouts win: waiting ones are announced only on a check that finds no
 * new sent ones.
 */
package com.ralbenor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** 입금 확정 알림 — 녹음별 로컬 상태를 읽어 새로 바뀐 것만 알린다 */
final class Payout {
    private Payout() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("payout", Context.MODE_PRIVATE);
    }

    /**
     * Returns a copy, because the set from getStringSet must not be changed in place. An absent
     * key gives an empty set.
     */
    private static Set<String> set(Context c, String key) {
        return new HashSet<>(prefs(c).getStringSet(key, new HashSet<>()));
    }

    /**
     * Reads, merges and writes the whole set back; apply() updates the in-memory preferences at
     * once, so the next read already sees the added ids.
     */
    private static void add(Context c, String key, Set<String> ids) {
        Set<String> s = set(c, key);
        s.addAll(ids);
        prefs(c).edit().putStringSet(key, s).apply();
    }

    /** 새로 상태가 바뀐 녹음이 있으면 알린다 */
    static void checkNew(Activity a) {
        // Kept apart so a session already told it is waiting can still be celebrated once its
        // status becomes "sent".
        Set<String> celebrated = set(a, "celebrated");
        Set<String> told = set(a, "told_waiting");
        Set<String> done = new HashSet<>(), waiting = new HashSet<>();
        // Missing amounts count as 0 through optInt. lastTitle and account end up holding the last
        // matching session in iteration order.
        int totalSent = 0, totalWait = 0;
        String lastTitle = null, account = "";
        for (File d : Store.sessions(a)) {
            JSONObject st = Uploader.localState(d);
            JSONObject p = st.optJSONObject("payout");
            if (p == null) continue;
            String id = d.getName();
            // For example, two new sent sessions of 3000 and 2000 give totalSent 5000 and the
            // paid_many text with count 2.
            if (p.optString("status").equals("sent") && !celebrated.contains(id)) {
                done.add(id);
                totalSent += p.optInt("amount");
                lastTitle = Store.titleOf(a, st, a.getString(R.string.mission));
                account = p.optString("label");
            } else if (p.optString("status").equals("waiting_account") && !told.contains(id)) {
                waiting.add(id);
                totalWait += p.optInt("amount");
            }
        }
        if (!done.isEmpty()) {
            // Ids are stored before the dialog, so they stay marked even when ding returns early
            // for a finishing activity.
            add(a, "celebrated", done);
            ding(a, totalSent,
                    done.size() == 1
                            ? a.getString(R.string.paid_one, lastTitle)
                            : a.getString(R.string.paid_many, done.size()),
                    account);
        } else if (!waiting.isEmpty()) {
            // Waiting ids skipped on a check that found sent ones stay unrecorded, so they are
            // announced on a later check.
            add(a, "told_waiting", waiting);
            confirmed(a, totalWait);
        }
    }

    /** ₩ 코인 + 금액 팝 애니메이션 + '땡' 소리 */
    private static void ding(Activity a, int won, String what, String label) {
        // A finishing activity cannot host a dialog; the sound is skipped too.
        if (a.isFinishing()) return;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.dp(a, 24), Ui.dp(a, 28), Ui.dp(a, 24), Ui.dp(a, 8));
        TextView coin = Ui.text(a, "₩", 34, Color.WHITE, true);
        coin.setGravity(Gravity.CENTER);
        coin.setBackground(Ui.gradient(Ui.dp(a, 36)));
        box.addView(coin, new LinearLayout.LayoutParams(Ui.dp(a, 72), Ui.dp(a, 72)));
        TextView t = Ui.text(a, a.getString(R.string.ding), 18, Ui.ACCENT_INK, true);
        t.setPadding(0, Ui.dp(a, 14), 0, 0);
        box.addView(t);
        TextView amt = Ui.text(a, Ui.plusWon(a, won), 34, Ui.INK, true);
        amt.setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 6));
        // Starts at 40% size so the animation after show() can grow it with an overshoot to full
        // size.
        amt.setScaleX(0.4f);
        amt.setScaleY(0.4f);
        box.addView(amt);
        TextView w = Ui.text(a, what, 15, Ui.INK, false);
        w.setGravity(Gravity.CENTER);
        box.addView(w);
        // Empty when the last sent session had no "label", because optString then returns "".
        if (!label.isEmpty()) {
            TextView l = Ui.text(a, a.getString(R.string.received_to, label), 13, Ui.SUB, false);
            l.setPadding(0, Ui.dp(a, 6), 0, 0);
            box.addView(l);
        }
        new AlertDialog.Builder(a).setView(box).setPositiveButton(R.string.nice, null).show();
        amt.animate().scaleX(1f).scaleY(1f).setDuration(450).setInterpolator(new OvershootInterpolator(2.2f)).start();
        sound(a);
    }

    /** 녹음은 끝났지만 계좌가 없어 대기 중일 때 */
    private static void confirmed(Activity a, int won) {
        if (a.isFinishing()) return;
        new AlertDialog.Builder(a)
                .setTitle(a.getString(R.string.reward_confirmed, won))
                .setMessage(R.string.link_to_get_paid)
                .setPositiveButton(R.string.link_account,
                        (d, w) -> a.startActivity(new Intent(a, PayoutActivity.class)))
                .setNegativeButton(R.string.later, null)
                .show();
    }

    /** 두 음 상승 차임 '땡' + 짧은 진동 */
    static void sound(Context c) {
        // Synthesized on a background thread: 44100 × 0.55 gives 24255 samples. The first 3087
        // samples (0.07 s) use the first tone, and the rest use the second tone with t restarted
        // at 0.
        new Thread(() -> {
            int rate = 44100;
            short[] pcm = new short[(int) (rate * 0.55)];
            int split = (int) (rate * 0.07);
            for (int i = 0; i < pcm.length; i++) {
                double f = i < split ? 987.77 : 1318.51; // B5 → E6
                double t = (i < split ? i : i - split) / (double) rate;
                // The first tone ramps up in 5 ms (t × 200 reaches 1 at t = 0.005) and fades
                // linearly to 0.7 by its end. The second decays as e^(−6t), about 0.056 after its
                // 0.48 s.
                double env = i < split ? Math.min(1, t * 200) * (1 - t / 0.07 * 0.3)
                        : Math.exp(-t * 6);
                // A peak of 9000 stays well inside the 16-bit range.
                pcm[i] = (short) (Math.sin(2 * Math.PI * f * t) * env * 9000);
            }
            try {
                // Static mode needs the whole clip up front, and its buffer is two bytes per
                // 16-bit sample.
                AudioTrack tr = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(rate)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(pcm.length * 2)
                        .build();
                tr.write(pcm, 0, pcm.length);
                tr.play();
                // 700 ms outlasts the 550 ms clip, so playback ends before release. Any audio
                // failure is silently dropped.
                Thread.sleep(700);
                tr.release();
            } catch (Exception ignored) {
            }
        }).start();
        // Runs on the calling thread right away, in parallel with the sound: a 40 ms buzz, a 60 ms
        // pause, a 90 ms buzz, and no repeat (−1).
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) v.vibrate(VibrationEffect.createWaveform(
                new long[]{0, 40, 60, 90}, -1));
    }
}
