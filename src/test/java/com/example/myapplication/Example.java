/*
 * Example host run, not a test: under Robolectric (the Android host here) it starts an Activity that
 * calls Exp.show as an app would, keeps the main looper running for -Dexample.seconds (default 10)
 * and prints what each dialog that appears shows. Its name keeps it out of the ordinary test run.
 */
package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Robolectric's default view animations move the looper's clock ahead; real ones keep it in step.
        ShadowView.setUseRealViewAnimations(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Exp.show(activity);
        long start = System.currentTimeMillis();
        long end = start + 1000L * Integer.getInteger("example.seconds", 10);
        Dialog shown = null;
        while (System.currentTimeMillis() < end) {
            // Real time and the looper's clock advance together, so polling runs every four seconds.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != shown && latest.isShowing()) {
                shown = latest;
                System.out.printf("Dialog shown at %.1f s:%n", (System.currentTimeMillis() - start) / 1000.0);
                print(latest.getWindow().getDecorView());
            }
        }
        if (shown == null) System.out.println("No dialog showed.");
    }

    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
