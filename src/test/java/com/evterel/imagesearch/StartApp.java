/*
 * Starts the app under Robolectric with StubServerRule active and prints a text picture of its
 * first screen. It launches whichever activity the package's launch intent resolves to. It gives
 * background work about two seconds of real time while draining the main looper, then walks the
 * window's view tree depth-first.
 */
package com.evterel.imagesearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import testsupport.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README), not a test: starts the stand-in server and the launcher activity that
 * the manifest names, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public final StubServerRule server = new StubServerRule();

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class is taken from the package manager's launch intent, so it is the one
        // the manifest marks as launcher rather than a class named here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // time for the background category refresh and the thumbnails
        for (int i = 0; i < 100; i++) {
            // A hundred rounds of idle plus a 20 ms sleep give threads off the main looper about 2
            // s to post their results, which the next idle() then runs.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("== " + launch.getComponent().getShortClassName() + " shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A TextView prints its text; an ImageView prints a placeholder only once a drawable has
        // been set.
        if (view instanceof TextView)
            System.out.println("  " + ((TextView) view).getText());
        else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            System.out.println("  [picture]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
