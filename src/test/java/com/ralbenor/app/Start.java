/*
 * Runs the app as a launcher would and saves what it draws, as a JUnit test rather than a check.
 * It saves the test server's address as the app's server and, when the start.consent system
 * property is true, stores consent first. It opens HomeActivity with a MAIN/LAUNCHER intent, pumps
 * the main looper and saves home.png under target/start. If Home started another activity, that
 * activity is built from the same intent, given time to load and saved under its simple class
 * name.
 */
package com.ralbenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: starts the stand-in server, points the app at it, opens
 * HomeActivity as a launcher would and writes each screen it shows to target/start/*.png.
 * Run with -Dstart.consent=true to start as a user who already gave consent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class Start {

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.point(app);
        // Boolean.getBoolean is true only when the property text is "true" (any case); otherwise
        // the consent step is skipped.
        if (Boolean.getBoolean("start.consent")) Store.setConsent(app, true, false, "30-39");
        Activity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Runs for the full 8 s even when nothing is pending, so background reads have time to
        // post back.
        settle(8000);
        File out = new File("target/start");
        out.mkdirs();
        shoot(home, new File(out, "home.png"));
        // Returns only the first queued start, so at most one follow-up screen is saved.
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next != null) {
            Activity a = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            settle(3000);
            shoot(a, new File(out, a.getClass().getSimpleName() + ".png"));
        }
        System.out.println("start: screens written to " + out.getAbsolutePath());
    }

    /** Lets background reads finish and their UI posts run. */
    private static void settle(long ms) throws Exception {
        // Wall-clock deadline: the loop idles the main looper every 100 ms until the time is up.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void shoot(Activity a, File f) throws Exception {
        View v = a.getWindow().getDecorView();
        // Sizes come from the configured display; w392dp at xhdpi (density 2) gives 784 px wide.
        int w = v.getResources().getDisplayMetrics().widthPixels;
        int h = v.getResources().getDisplayMetrics().heightPixels;
        // Measure and layout must come before draw; without them the view tree has no sizes to
        // draw into the bitmap.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
