package org.brinodex.programmer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.SurfaceSetup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Each test starts from a fresh application, so the model store is built again here.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Every activity of the manifest opens, with the extras its callers give, without a missing view or resource. */
    @Test
    @SuppressWarnings("unchecked")
    public void everyManifestActivityOpens() throws Exception {
        ActivityController<MainActivity> launcher = Host.startMain();
        MainActivity main = launcher.get();
        // A screen opened from a tab pauses the launcher and the tab, as Android does.
        Host.openTab(main).pause();
        launcher.pause();
        // Travel and Balance edit a servo of the list that SurfaceSetup builds on the current model.
        Robolectric.buildActivity(SurfaceSetup.class).setup().pause();
        ActivityInfo[] activities = main.getPackageManager()
                .getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            // Class.forName is outside the try, so a manifest entry with no class fails the whole
            // test at once.
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.name);
            // Every screen gets the same three extras, all the string "0", even screens that
            // ignore them.
            Intent intent = new Intent(main, screen).putExtra("selectedSurface", "0")
                    .putExtra("selectedServoIndex", "0").putExtra("selectedMixIndex", "0");
            try {
                Robolectric.buildActivity(screen, intent).setup().pause();
                // Work the screen posted runs inside the try, so its errors land in the list.
                Host.idle();
            } catch (Throwable e) {
                // Failures are collected so one broken screen does not hide the others.
                failed.add(info.name + ": " + e);
            }
        }
        // Adding or removing a manifest activity means changing this count.
        assertEquals(43, activities.length);
        // Comparing against an empty list prints every failure in the message.
        assertEquals(new ArrayList<String>(), failed);
    }
}
