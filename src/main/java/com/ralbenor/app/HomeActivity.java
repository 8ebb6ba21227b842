/*
 * Builds the home page at once from saved data in onResume. It then refreshes the mission catalog
 * on a background thread and redraws only when the catalog changed or the read failed. The page
 * has three cards: the owner-face prompt, the missions with their shared reward and today's badge,
 * and a five-entry menu. Each menu entry's icon, screen, title and description come from parallel
 * arrays read at the same index. A first launch with no saved consent also opens the consent
 * screen on top.
 */
package com.ralbenor.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** 홈 - 미션 목록, 오늘의 미션, 메뉴. 첫 실행이면 동의 화면을 연다. */
public class HomeActivity extends BaseActivity {

    /**
     * Parallel to SCREENS and to the titles and descs arrays in render(); index i of each must
     * describe the same menu entry, so all four must keep the same order and length.
     */
    private static final int[] ICONS = {Icon.LIST, Icon.STAR, Icon.PERSON, Icon.SHIELD, Icon.HAND};
    private static final Class<?>[] SCREENS = {HistoryActivity.class, PayoutActivity.class,
            PeopleActivity.class, AppealsActivity.class, CalibrationActivity.class};

    /** Set when the last catalog read failed; shown only while there is no saved catalog. */
    private volatile boolean readFailed;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Home stays under the consent screen, so back returns here. A recreate (b != null) does
        // not open it a second time.
        if (b == null && Store.consentJson(this) == null)
            startActivity(new Intent(this, ConsentActivity.class));
    }

    @Override protected void onResume() {
        super.onResume();
        // Drawn first from the saved catalog, so the page never waits on the network.
        render();
        // The catalog is refreshed off the UI thread and redrawn only when it changed or failed.
        new Thread(() -> {
            try {
                Uploader.missions(this);
                readFailed = false;
                // When the refreshed catalog is unchanged, the redraw is skipped.
                if (Uploader.changed) runOnUiThread(this::render);
            } catch (Exception e) {
                // readFailed is volatile because it is written here and read by render() on the UI
                // thread.
                readFailed = true;
                runOnUiThread(this::render);
            }
        }).start();
        ProcessService.resume(this);   // 보내지 못한 녹화를 다시 올린다
        Payout.checkNew(this);
    }

    private void render() {
        LinearLayout body = Ui.page(this, getString(R.string.app_name), false, Lang.button(this));

        // 본인 얼굴 등록 안내
        boolean face = Store.ownerFace(this);
        LinearLayout me = Ui.listCard(this);
        me.addView(Ui.row(this, face ? Icon.CHECK : Icon.FACE, face ? Ui.OK : Ui.ACCENT_INK,
                face ? Ui.OK_SOFT : Ui.ACCENT_SOFT,
                getString(face ? R.string.face_registered_me : R.string.face_needed_me), null, null,
                v -> startActivity(new Intent(this, PeopleActivity.class))));
        Ui.add(this, body, me);

        // ── 미션 ──
        JSONArray ms = Store.missions(this);
        String today = Store.todayMission(this);
        // Every mission row shows the same per-mission reward.
        String reward = Ui.plusWon(this, Store.perMission(this));
        LinearLayout list = Ui.listCard(this);
        // With no missions saved, the single row tells a failed read apart from a catalog not
        // loaded yet; readFailed is never shown while missions exist.
        if (ms.length() == 0) {
            list.addView(Ui.row(this, Icon.TARGET, Ui.SUB, Ui.FIELD,
                    getString(readFailed ? R.string.missions_read_fail : R.string.preparing),
                    null, null, null));
        }
        for (int i = 0; i < ms.length(); i++) {
            JSONObject m = ms.optJSONObject(i);
            if (m == null) continue;
            String id = m.optString("id");
            JSONArray sits = m.optJSONArray("situations");
            list.addView(Ui.row(this, Icon.TARGET, Ui.PRIMARY, Ui.PRIMARY_SOFT, m.optString("title"),
                    reward + " · " + getString(R.string.situations_count, sits == null ? 0 : sits.length()),
                    id.equals(today) ? Ui.chip(this, getString(R.string.today_badge), Ui.ACCENT_INK, Ui.ACCENT_SOFT) : null,
                    v -> startActivity(new Intent(this, MissionActivity.class).putExtra("mission", id))));
        }
        Ui.add(this, body, list);

        // ── 메뉴 ──
        int[] titles = {R.string.menu_history, R.string.menu_payout, R.string.menu_people,
                R.string.menu_appeals, R.string.menu_calib};
        int[] descs = {R.string.menu_history_desc, R.string.menu_payout_desc, R.string.menu_people_desc,
                R.string.menu_appeals_desc, R.string.menu_calib_desc};
        LinearLayout menu = Ui.listCard(this);
        for (int i = 0; i < titles.length; i++) {
            // Copied to a local so that each click lambda keeps its own screen class.
            Class<?> screen = SCREENS[i];
            menu.addView(Ui.row(this, ICONS[i], Ui.INK, Ui.FIELD, getString(titles[i]), getString(descs[i]),
                    null, v -> startActivity(new Intent(this, screen))));
        }
        Ui.add(this, body, menu);
    }
}
