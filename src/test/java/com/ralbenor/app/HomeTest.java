/*
 * Drives HomeActivity through three paths: with no consent stored it starts ConsentActivity, with
 * consent it lists missions, hands an unsent session folder to a service and opens a tapped
 * mission, and picking a language from the dropdown stores it and redraws the screen in that
 * language. Each test first calls TestServer.point on the application and writes the Store state
 * it needs before building the activity, because setup reads that state. The static find and tap
 * helpers match views by their shown text and are also imported by PeopleTest.
 */
package com.ralbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Opening the app (Home) and switching its language. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The application that Store, TestServer and the activities under test all read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The TextView showing text under root, or null. */
    static TextView find(View root, String text) {
        // Depth-first and pre-order: the root is checked before its children, so the first match
        // in child order wins. The match is on the whole text, so "English ▾" does not match
        // "English".
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        // Views that are neither a TextView with this text nor a group holding one fall through to
        // null.
        return null;
    }

    /** Clicks the view showing text, or its nearest clickable parent. */
    static void tap(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        // Fails here with the missing text in the message, before climbing from a null view.
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    @Test public void firstRunOpensConsent() {
        TestServer.point(app);
        // setup runs create, start and resume, so the redirect to consent has already been
        // requested when get returns.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(ConsentActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void homeListsMissionsOpensOneAndRequeuesUnsent() throws Exception {
        TestServer.point(app);
        // Consent is stored so that Home stays open instead of starting the consent screen.
        Store.setConsent(app, true, false, "30-39");
        // A session folder whose upload.json state is "saved" counts as not yet sent, so Home must
        // hand it to a service when it opens.
        File unsent = new File(Store.sessionsDir(app), "20250101_1200_00");
        unsent.mkdirs();
        Files.write(new File(unsent, "upload.json"), "{\"state\":\"saved\"}");

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first started service must carry the unsent folder's path in its "dir" extra.
        Intent up = shadowOf(app).getNextStartedService();
        assertEquals(unsent.getAbsolutePath(), up.getStringExtra("dir"));
        // Waits up to 8000 ms until missions are stored and the first mission's title is drawn,
        // since the list arrives from the server and not at once.
        assertTrue(TestServer.until(() -> Store.missions(app).length() > 0
                && find(home.getWindow().getDecorView(), Store.missions(app).optJSONObject(0).optString("title")) != null, 8000));
        assertEquals(null, shadowOf(home).getNextStartedActivity());   // consent given: no consent screen

        // Index 1 rather than 0, so the test shows that a row opens its own mission and not simply
        // the first; the catalog needs at least two missions.
        JSONObject m = Store.missions(app).getJSONObject(1);
        tap(home, m.getString("title"));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MissionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(m.getString("id"), open.getStringExtra("mission"));
    }

    @Test public void pickingALanguageRedrawsInIt() {
        TestServer.point(app);
        Store.setConsent(app, true, false, "30-39");
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        assertNotNull(find(c.get().getWindow().getDecorView(), app.getString(R.string.menu_people)));
        // The language button shows the current language's name followed by "▾".
        tap(c.get(), "English ▾");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the dialog's list is the second language offered.
        d.getListView().performItemClick(null, 1, 1);   // 한국어
        assertEquals("ko", Store.lang(app));
        // Changing the language recreates the activity; draining the main looper runs that
        // recreate, and c.get() then returns the new instance.
        shadowOf(android.os.Looper.getMainLooper()).idle();   // the recreate
        HomeActivity again = c.get();
        // Both the people menu text and the language button must now be drawn from the Korean
        // strings.
        assertNotNull(find(again.getWindow().getDecorView(), "출연자"));
        assertNotNull(find(again.getWindow().getDecorView(), "한국어 ▾"));
    }
}
