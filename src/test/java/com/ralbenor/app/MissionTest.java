/*
 * Checks MissionActivity against the server's catalog: the reward, today's bonus (half the
 * per-mission reward) shown only on today's mission, the steps joined by arrows, the count of done
 * situations, and each situation row marked either with a check and "recorded" or with its number.
 * Before the screen opens, the test loads the catalog with Uploader.missions and marks the first
 * situation done in Store, because the screen reads both during setup. Tapping the second
 * situation must start RecordActivity with the mission and situation extras. Its find uses
 * RecordTest.find, which also matches content descriptions.
 */
package com.ralbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MissionTest {

    /** Today's mission from the server's catalog: reward + bonus, steps, done marks; a situation opens the recorder. */
    @Test public void missionShowsRewardStepsSituationsAndOpensRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.point(app);
        // Fetches the catalog, so that todayMission and mission can answer from Store.
        Uploader.missions(app);
        String id = Store.todayMission(app);
        JSONObject m = Store.mission(app, id);
        JSONArray sits = m.getJSONArray("situations"), prims = m.getJSONArray("primitives");
        // Marking the first situation before opening the screen is what makes it show 1 of N done.
        Store.markSituation(app, id, sits.getString(0));

        Activity a = open(id);
        View root = a.getWindow().getDecorView();
        // The bonus is per / 2 in integer division: a reward of 1000 gives 500, and so does 1001.
        int per = Store.perMission(app);
        assertNotNull(find(root, Ui.plusWon(app, per)));
        assertNotNull(find(root, app.getString(R.string.today_bonus_amount, per / 2)));
        StringBuilder steps = new StringBuilder();
        // Builds the expected step line: primitives [a, b, c] give "a → b → c", with no arrow
        // before the first.
        for (int i = 0; i < prims.length(); i++) steps.append(i > 0 ? " → " : "").append(prims.getString(i));
        assertNotNull(find(root, app.getString(R.string.steps_seq, steps)));
        assertNotNull(find(root, app.getString(R.string.situations_done, 1, sits.length())));

        // the recorded situation carries the check and "recorded", the next one its number
        ViewGroup done = row(find(root, Store.situationLabel(app, m, 0)));
        assertNotNull(find(done, "✓"));
        assertNotNull(find(done, app.getString(R.string.recorded_done)));
        View next = find(root, Store.situationLabel(app, m, 1));
        // The undone second situation shows its one-based position "2" in place of a check.
        assertNotNull(find(row(next), "2"));
        assertNull(find(row(next), "✓"));

        // The label itself may have no listener, so click climbs to the row that has one.
        click(next);
        Intent rec = shadowOf(a).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), rec.getComponent().getClassName());
        assertEquals(id, rec.getStringExtra("mission"));
        assertEquals(sits.getString(1), rec.getStringExtra("situation"));

        // another mission: the same reward, no today bonus
        String other = Store.missions(app).getJSONObject(0).getString("id");
        // Takes the first mission unless that is today's, then the second; the catalog must hold
        // at least two missions.
        if (other.equals(id)) other = Store.missions(app).getJSONObject(1).getString("id");
        View o = open(other).getWindow().getDecorView();
        assertNotNull(find(o, Ui.plusWon(app, per)));
        assertNull(find(o, app.getString(R.string.today_bonus_amount, per / 2)));
    }

    /**
     * Builds MissionActivity with the mission id in the "mission" extra and runs it through setup.
     */
    private static Activity open(String mission) {
        return Robolectric.buildActivity(MissionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MissionActivity.class)
                        .putExtra("mission", mission)).setup().get();
    }

    /** The row a situation label sits in (label → words → row). */
    private static ViewGroup row(View label) { return (ViewGroup) label.getParent().getParent(); }

    /**
     * Climbs from the view to the nearest ancestor with a click listener, as HomeTest.tap does,
     * but starting from a view already found.
     */
    private static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Matches on shown text or content description; note that RecordTest.find takes its arguments
     * in the order (text, root).
     */
    private static View find(View root, String text) { return RecordTest.find(text, root); }
}
