/*
 * Exercises consent, the people list and face enrollment against the server reached through
 * TestServer.point, reading the server back with Uploader.callJson. The consent test checks that
 * both video consent and an age band are needed before Store holds consent, and that the self
 * entry is created on the server only once. The list test takes PeopleActivity's add form through
 * each validation toast in turn, then follows enrollment hand-off, biometric consent for self,
 * donor choice and withdrawal. The face test installs OneFace so that FaceDetector finds a face in
 * any bitmap, then gives FaceActivity a preview surface and compares a success with the server's
 * too_small refusal.
 */
package com.ralbenor.app;

import static com.ralbenor.app.HomeTest.find;
import static com.ralbenor.app.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.FaceDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Consent, the people registry and face enrollment, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** All text under v, one line per view. */
    private static String all(View v) {
        // A TextView ends the walk, and each text ends with a newline, so tests can check
        // neighbouring lines such as "Mina\nMe · 30s".
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        // The instanceof test runs on each pass, so a view that is neither text nor group adds
        // nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(all(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static String shown(Activity a) { return all(a.getWindow().getDecorView()); }

    /**
     * Only the latest toast is compared, so each check must follow the step that shows its toast,
     * before any later toast.
     */
    private void toast(int id) { assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast()); }

    private JSONArray people() throws Exception {
        // Reads the people array from the server rather than the screen.
        return Uploader.callJson(app, "GET", "/api/people", null).getJSONArray("people");
    }

    /** Adds a person straight on the server; its id. */
    private String person(String name, String relation) throws Exception {
        // Adds an adult, agreed person with an age band directly on the server, without going
        // through the form's checks.
        return Uploader.callJson(app, "POST", "/api/people", new JSONObject().put("name", name).put("relation", relation)
                .put("adult", true).put("age_band", "40-49").put("agreed", true)).getString("id");
    }

    /** Taps a person's row and picks an item of its menu. */
    private void menu(Activity a, String name, String item) {
        tap(a, name);
        // Tapping a row opens its menu as an AlertDialog list.
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < l.getCount(); i++)
            if (l.getItemAtPosition(i).equals(item)) { l.performItemClick(null, i, i); return; }
        // Fails when the item is not offered, for example a biometric item on a person who is not
        // self.
        throw new AssertionError(item + " not in menu");
    }

    /** Fills in the consent screen: video consent, the 30s, start. */
    private Activity consent(boolean video, boolean age) {
        // Each call builds a fresh ConsentActivity, so a failed attempt does not carry its checks
        // into the next.
        Activity a = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        if (video) find(a.getWindow().getDecorView(), app.getString(R.string.consent_video)).performClick();
        // "30s" is the age choice; consent stores it as the band "30-39".
        if (age) tap(a, "30s");
        tap(a, app.getString(R.string.consent_start));
        return a;
    }

    @Test public void consentNeedsVideoAndAgeThenRegistersSelfOnce() throws Exception {
        TestServer.point(app);
        // Video without age, then age without video: both show consent_need and store nothing.
        consent(true, false);
        toast(R.string.consent_need);
        consent(false, true);
        toast(R.string.consent_need);
        assertNull(Store.consentJson(app));

        Activity a = consent(true, true);
        // The screen finishes only after the server call for self is done, hence the wait.
        assertTrue(TestServer.until(a::isFinishing, 5000));
        assertEquals("30-39", Store.consentJson(app).getString("age_band"));
        Intent face = shadowOf(a).getNextStartedActivity();
        assertEquals(FaceActivity.class.getName(), face.getComponent().getClassName());
        assertEquals(app.getString(R.string.me_name), face.getStringExtra("name"));
        // The only person on the server is self, and its id is passed to FaceActivity as "pid".
        assertEquals(people().getJSONObject(0).getString("id"), face.getStringExtra("pid"));
        assertEquals("self", people().getJSONObject(0).getString("relation"));

        // A second consent finishes without starting FaceActivity and leaves one person on the
        // server.
        Activity again = consent(true, true);   // self is on the server already: not added twice
        assertTrue(TestServer.until(again::isFinishing, 5000));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(1, people().length());
    }

    @Test public void addPersonChecksThenListsEnrollsTogglesBioPicksDonorWithdraws() throws Exception {
        TestServer.point(app);
        ActivityController<PeopleActivity> c = Robolectric.buildActivity(PeopleActivity.class).setup();
        PeopleActivity a = c.get();
        String add = app.getString(R.string.agree_add);
        // The checks run in this order: name, adult, agreement, age. Each tap shows only the first
        // failing check's toast, so the fields are filled in the same order.
        tap(a, add);
        toast(R.string.need_name);
        ((TextView) find(a.getWindow().getDecorView(), "")).setText("Mina");   // the empty name field
        tap(a, add);
        toast(R.string.adult_only);
        // Clicks the checkbox text directly, since the checkbox is its own click target.
        find(a.getWindow().getDecorView(), app.getString(R.string.adult_check)).performClick();
        tap(a, add);
        toast(R.string.need_agree);
        find(a.getWindow().getDecorView(), app.getString(R.string.people_agree)).performClick();
        tap(a, add);
        toast(R.string.pick_age);
        tap(a, "30s");
        tap(a, add);
        // The add goes to the server first, so FaceActivity starts some time after the tap.
        assertTrue(TestServer.until(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
        Intent face = shadowOf(a).getNextStartedActivity();
        assertEquals(FaceActivity.class.getName(), face.getComponent().getClassName());
        assertEquals("Mina", face.getStringExtra("name"));
        assertEquals(people().getJSONObject(0).getString("id"), face.getStringExtra("pid"));

        // Jun is added on the server only; pause and resume reload the list the way a return from
        // FaceActivity would.
        person("Jun", "friend");
        c.pause().resume();   // back from face enrollment
        assertTrue(TestServer.until(() -> shown(a).contains("Jun"), 5000));
        // The self row shows the name, then the relation and age band on the next line.
        assertTrue(shown(a).contains("Mina\nMe · 30s"));
        assertTrue(shown(a).contains(app.getString(R.string.face_needed)));

        // biometric consent: offered for self only
        menu(a, "Mina", app.getString(R.string.bio_agree));
        // Agreeing updates the row once the server answers, hence the wait for the consented line.
        assertTrue(TestServer.until(() -> shown(a).contains(app.getString(R.string.bio_consented_line)), 5000));
        toast(R.string.bio_agreed);
        // Biometric consent is also written into the stored consent JSON.
        assertTrue(Store.consentJson(app).getBoolean("bio"));   // the consent recordings declare follows
        menu(a, "Mina", app.getString(R.string.bio_withdraw));
        assertTrue(TestServer.until(() -> !shown(a).contains(app.getString(R.string.bio_consented_line)), 5000));
        assertFalse(Store.consentJson(app).getBoolean("bio"));
        // Withdrawing biometric consent clears only the bio flag, and video consent stays set.
        assertTrue(Store.consentJson(app).getBoolean("video"));
        tap(a, "Jun");
        // A non-self person's menu has three items; it has no biometric item.
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());   // no bio item

        // donor face: tap the first donor's cell
        menu(a, "Mina", app.getString(R.string.pick_donor));
        // The first entry in the server's donors array, with the label its cell shows.
        JSONObject donor = Uploader.callJson(app, "GET", "/api/people", null).getJSONArray("donors").getJSONObject(0);
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), donor.getString("label")).getParent()).performClick();
        // The donor change is confirmed by a toast after the server call, and the server then
        // holds that donor's id.
        assertTrue(TestServer.until(() -> app.getString(R.string.donor_changed).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(donor.getString("id"), people().getJSONObject(0).getString("donor"));

        // withdraw: confirm, the person leaves the server and the list
        menu(a, "Jun", app.getString(R.string.withdraw_consent));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button confirms; the row disappears after the server deletes the person.
        assertTrue(TestServer.until(() -> !shown(a).contains("Jun"), 5000));
        // Only Mina remains on the server.
        assertEquals(1, people().length());
    }

    /** The device's face detector: one frontal face centred in the frame. */
    @Implements(FaceDetector.class)
    public static class OneFace {
        /**
         * The real detector, used as the enclosing instance that the inner Face class's
         * constructor needs.
         */
        @RealObject FaceDetector real;

        /**
         * Fills only faces[0] and reports one face, whatever the bitmap or the array length.
         */
        @Implementation protected int findFaces(Bitmap b, FaceDetector.Face[] faces) {
            FaceDetector.Face f = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                    ClassParameter.from(FaceDetector.class, real));
            // Face has no public setters, so its fields are set by reflection: full confidence,
            // centred, and eyes a fifth of the width apart (20 px for a 100 px bitmap).
            ReflectionHelpers.setField(f, "mConfidence", 1f);
            ReflectionHelpers.setField(f, "mMidPointX", b.getWidth() / 2f);
            ReflectionHelpers.setField(f, "mMidPointY", b.getHeight() / 2f);
            ReflectionHelpers.setField(f, "mEyesDist", b.getWidth() / 5f);
            faces[0] = f;
            return 1;
        }
    }

    /** Opens FaceActivity, gives its preview a frame as the camera would (none under Robolectric), takes it. */
    private FaceActivity shoot(String pid, String name, int previewHeight) {
        // FaceActivity gets the person id as "pid" and the display name as "name".
        FaceActivity f = Robolectric.buildActivity(FaceActivity.class, new Intent(app, FaceActivity.class)
                .putExtra("pid", pid).putExtra("name", name)).setup().get();
        // The preview is the first child of the first child of the content view; this depends on
        // that layout.
        TextureView preview = (TextureView) ((ViewGroup) ((ViewGroup) f.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The activity waits for a surface before it can take a frame, so one is set by hand.
        preview.setSurfaceTexture(new SurfaceTexture(false));
        // A height of 0 keeps the laid-out size, while a positive height such as 8 shrinks the
        // preview, so the frame taken is tiny.
        if (previewHeight > 0) preview.layout(0, 0, preview.getWidth(), previewHeight);
        tap(f, app.getString(R.string.take_photo));
        return f;
    }

    @Test @Config(shadows = OneFace.class)
    public void faceEnrollsOrShowsTheServersRefusal() throws Exception {
        TestServer.point(app);
        // The self photo enrolls: FaceActivity finishes, shows the registered toast, and Store
        // marks the owner's face.
        FaceActivity f = shoot(person("Me", "self"), "Me", 0);
        assertTrue(TestServer.until(f::isFinishing, 5000));
        toast(R.string.face_registered_toast);
        assertTrue(Store.ownerFace(app));

        FaceActivity g = shoot(person("Jun", "friend"), "Jun", 8);   // a tiny photo: the server says too_small
        String small = app.getString(R.string.face_too_small);
        assertTrue(TestServer.until(() -> find(g.getWindow().getDecorView(), small) != null, 5000));
        // On a refusal the screen stays open and shows the server's reason.
        assertFalse(g.isFinishing());

        // A fresh list shows Me as enrolled and Jun with a failure line that wraps the same
        // refusal text.
        Activity list = Robolectric.buildActivity(PeopleActivity.class).setup().get();
        assertTrue(TestServer.until(() -> shown(list).contains("Jun"), 5000));
        assertTrue(shown(list).contains(app.getString(R.string.face_enrolled)));
        assertTrue(shown(list).contains(app.getString(R.string.enroll_failed_line, small)));
    }
}
