package com.prirovex.mahads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import studio.solrivel.voicechanger.TestSupport;

/**
 * Shows the program list adapter over an installed program and a new one that is not installed,
 * and writes a picture of it to target/program-list.png. Run it with:
 * mvn -q test -Dtest=ProgramListExample
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramListExample {

    @Test
    public void show() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgramItmAdptProgramsTest.showPrograms(activity);
        // Glide's requests fail at once (nothing serves the images here) and show the error image.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Program list in " + TestSupport.screenshot(activity, "program-list.png"));
    }
}
