/*
 * Exercises the program list adapter under Robolectric: a shadow package manager holds one
 * installed program with a launcher activity, and the tests read the bound rows, click them and
 * check which intent, if any, the activity started. showPrograms is shared with
 * ProgramListExample, which draws the same list.
 */
package com.prirovex.mahads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prirovex.mahads.types.Program;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProgramItmAdptProgramsTest {
    /**
     * INSTALLED is registered with the package manager in showPrograms; MISSING never is.
     */
    static final String INSTALLED = "com.example.installed", MISSING = "com.example.missing";
    private Activity activity;
    private ListView list;

    /** A list of an installed program and a new one that is not installed, as a caller hands it. */
    static ListView showPrograms(Activity activity) {
        PackageInfo info = new PackageInfo();
        info.packageName = INSTALLED;
        // Makes INSTALLED known to the shadow package manager, so it counts as installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = INSTALLED;
        launcher.activityInfo.name = INSTALLED + ".Main";
        // Only with this entry does a launcher intent for INSTALLED resolve, to INSTALLED.Main; a
        // later test installs a package without one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(INSTALLED), launcher);

        ListView list = new ListView(activity);
        // Rows: 0 installed and neither new nor updated, 1 new and not installed, 2 updated with a
        // blank package name.
        list.setAdapter(new ProgramItmAdptPrograms(activity, Arrays.asList(
                new Program("Installed", "A program on this device", INSTALLED, "installed.png", false, false),
                new Program("Missing", "A new program", MISSING, "missing.png", true, false),
                new Program("Unnamed", "A program without a package", " ", "unnamed.png", false, true)),
                "http://localhost:9/programs", null));
        activity.setContentView(list);
        return list;
    }

    @Before
    public void setUp() {
        // setup drives the activity through create, start and resume, so it can show the list.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = showPrograms(activity);
    }

    private View row(int position) {
        // Passing no view to reuse asks for a fresh row on each call.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent tap(View view) {
        view.performClick();
        // Returns the next intent the activity started and consumes it, or null when none was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theLabelFollowsTheInstalledState() {
        assertEquals("Open", text(row(0), R.id.tvOpenInstallMAHAds));
        assertEquals("Install", text(row(1), R.id.tvOpenInstallMAHAds));
    }

    @Test
    public void aRowTapLaunchesTheProgramOrOpensItsMarketPage() {
        Intent launch = tap(row(0));
        assertEquals(new ComponentName(INSTALLED, INSTALLED + ".Main"), launch.getComponent());
        assertTrue(launch.getBooleanExtra("internal_called", false));

        assertEquals("market://details?id=" + MISSING, tap(row(1)).getDataString());
        // The row with the blank package name starts nothing at all.
        assertNull(tap(row(2)));
    }

    @Test
    public void aRowOfAnInstalledProgramWithoutALauncherOpensNothing() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.service";
        shadowOf(activity.getPackageManager()).installPackage(info);
        list.setAdapter(new ProgramItmAdptPrograms(activity, Arrays.asList(
                new Program("Service", "A program with no screen", info.packageName, "service.png", false, false)),
                "http://localhost:9/programs", null));

        // Installed but without a launcher entry, the row neither launches nor opens the market.
        assertNull(tap(row(0)));
    }

    @Test
    public void theOverflowMenuOpensTheMarketPage() {
        row(0).findViewById(R.id.btnOverflowMAHAds).performClick();
        // The overflow button's menu is the latest popup; clicking its first item is what opens
        // the market page.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, 0, 0);

        assertEquals("market://details?id=" + INSTALLED, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theBadgeShowsForANewProgramOnly() {
        // Row 0 is neither new nor updated, so its badge view is gone.
        assertEquals(View.GONE, row(0).findViewById(R.id.tvNewText).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.tvNewText).getVisibility());
        assertEquals("NEW", text(row(1), R.id.tvNewText));
    }
}
