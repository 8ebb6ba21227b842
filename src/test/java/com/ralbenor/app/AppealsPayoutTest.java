/*
 * Robolectric tests that drive the appeals screen and the payout screen against the server set by
 * TestServer.point. They seed recording folders with HistoryTest.recording and find views by their
 * text with HistoryTest's all, has, click and views. The first test files an appeal on a rejected
 * recording through its dialog, then advances the main looper and checks the summary counts move
 * from in progress to dismissed. The second test refuses two badly sized account numbers, links a
 * valid one and checks the waiting payout is sent. Both tests check that Payout.checkNew shows
 * each notice dialog only once. Every check matches drawn text, so labels and string resources
 * must stay in step with the activities.
 */
package com.ralbenor.app;

import static com.ralbenor.app.HistoryTest.all;
import static com.ralbenor.app.HistoryTest.has;
import static com.ralbenor.app.HistoryTest.recording;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppealsPayoutTest {

    /** The value shown under a summary label (the first view with that label). */
    private static String cell(Activity a, String label) {
        // Takes the first TextView holding the label and returns the text of its parent's second
        // child. A summary cell must therefore put the label and then the value in one ViewGroup.
        // A missing label, or a child at index 1 that is not a TextView, makes this throw instead
        // of returning.
        View v = all(a.getWindow().getDecorView(), label).get(0);
        return ((TextView) ((ViewGroup) v.getParent()).getChildAt(1)).getText().toString();
    }

    private static EditText edit(View v) {
        // Returns the first EditText in tree order under v. Adding an earlier text field to a
        // screen or dialog would change which field these tests type into.
        return (EditText) HistoryTest.views(v, e -> e instanceof EditText).get(0);
    }

    @Test public void appealMovesThroughReviewToResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.point(app);
        // Both recordings are polled once. The one without consent becomes the rejected entry, and
        // the consented one must not offer an Appeal.
        File rejected = recording(app, false, 2);
        recording(app, true, 2);
        ActivityController<AppealsActivity> ac = Robolectric.buildActivity(AppealsActivity.class).setup();
        AppealsActivity a = ac.get();
        String line = "Rejected: No video consent in the recording";
        // The rejected entry's reason line; it must disappear once the appeal is filed.
        assertTrue(TestServer.until(() -> has(a, line), 10000));
        assertEquals(1, all(a.getWindow().getDecorView(), "Appeal").size());   // the rejected one only
        assertEquals("0", cell(a, "In progress"));

        // The only Appeal button opens the dialog. The reason is picked by its label, and the
        // explanation is typed before the positive button sends the appeal.
        HistoryTest.click(a, "Appeal", 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        all(d.getWindow().getDecorView(), "Processing failed").get(0).performClick();
        edit(d.getWindow().getDecorView()).setText("I did consent on camera");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the answer's last step is shown; the list reloads (the stand-in moves it to review on that read)
        assertTrue(TestServer.until(() -> has(a, "Automatic check done; a reviewer is looking at it."), 10000));
        assertEquals("Appeal received. An automatic check runs first.", ShadowToast.getTextOfLatestToast());
        // The appeal row joins the recording's file name and the typed text with " · ". all()
        // matches them either as this whole line or as separate pieces.
        assertTrue(has(a, "Recording " + rejected.getName() + " · I did consent on camera"));
        // After filing, the appealed reason, the In review state and the Nothing to appeal text
        // are shown, and the original Rejected line is gone.
        assertTrue(has(a, "처리 실패") && has(a, "In review") && has(a, "Nothing to appeal") && !has(a, line));
        assertEquals("1", cell(a, "In progress"));

        // Advancing 5 s lets the screen's waiting tick reload the list, which now reports the
        // appeal as not accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(TestServer.until(() -> has(a, "Not accepted: No video consent in the recording"), 10000));
        assertTrue(has(a, "Not accepted") && has(a, "No appeals in progress"));
        assertEquals("1", cell(a, "Dismissed"));
        assertEquals("0", cell(a, "In progress"));
        ac.pause();   // leaving drops the waiting tick, so coming back within 5 s runs one loop, not two
        // quiet() reads the activity's private Handler field "ui", so renaming that field breaks
        // this check.
        assertTrue(HistoryTest.quiet(a));
    }

    @Test public void payoutLinksAccountSendsWaitingAndTellsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.point(app);
        File done = recording(app, true, 2);
        // The reward comes from the uploaded folder's local state. optInt gives 0 when the key is
        // missing.
        int reward = Uploader.localState(done).optInt("reward");
        PayoutActivity p = Robolectric.buildActivity(PayoutActivity.class).setup().get();
        // No account is stored yet, so the one reviewed recording's payout waits.
        assertTrue(TestServer.until(() -> has(p, "1 payouts waiting for an account"), 10000));
        // The paid balance is still zero, and the chip shows the waiting reward.
        assertTrue(has(p, Ui.won(p, 0)) && has(p, p.getString(R.string.waiting_chip, reward)));

        // waiting for an account: told once
        Payout.checkNew(p);
        // The first checkNew raises a dialog titled with the confirmed reward.
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.reward_confirmed, reward), shadowOf(told).getTitle().toString());
        Payout.checkNew(p);
        // A second checkNew raises no new dialog, so the latest dialog is still the same object.
        assertSame(told, ShadowAlertDialog.getLatestAlertDialog());

        // A 9-digit number and a 17-digit number are both refused with the check_account toast,
        // and nothing is stored. The 12-digit number below passes.
        for (String bad : new String[] { "123456789", "12345678901234567" }) {
            edit(p.getWindow().getDecorView()).setText(bad);
            HistoryTest.click(p, "Link and get paid", 0);
            assertEquals(p.getString(R.string.check_account), ShadowToast.getTextOfLatestToast());
            assertEquals("", Store.account(p));
        }
        edit(p.getWindow().getDecorView()).setText("110-234-567890");
        HistoryTest.click(p, "Link and get paid", 0);
        // The dashes are stripped before the account is stored.
        assertEquals("110234567890", Store.account(p));
        assertTrue(TestServer.until(() -> "1 waiting payouts sent".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The expected label is the bank's name followed by a mask and the last four digits, for
        // example "****7890".
        String label = PayoutActivity.bankLabel(p, Store.bank(p)) + " ****7890";
        assertTrue(TestServer.until(() -> has(p, Ui.won(p, reward)), 10000));
        assertTrue(has(p, "Account ••••7890") && has(p, "Paid to " + label) && has(p, Ui.plusWon(p, reward))
                && has(p, label) && !has(p, "1 payouts waiting for an account"));

        // sent: the pop-up names the recording, once
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        // The sent dialog names the mission title that recording() wrote into meta.json.
        assertFalse(all(shadowOf(sent).getView(), "Kitchen work paid").isEmpty());
        Payout.checkNew(p);
        assertSame(sent, ShadowAlertDialog.getLatestAlertDialog());
    }
}
