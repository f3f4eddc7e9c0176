/*
 * Two launcher checks run under Robolectric. The first checks that MainActivity registers the
 * Dashboard, Settings and Models tabs and starts on tab 0, and that the opened dashboard names the
 * first model. The second checks that the permission request is started exactly once, and is not
 * started again after every permission is denied and the activity resumes.
 */
package org.brinodex.programmer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.MainDashboardActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensThreeTabsAndTheDashboardShowsTheFirstModel() throws Exception {
        MainActivity main = Host.startMain().get();
        ShadowTabHost tabs = shadowOf(main.getTabHost());
        for (String tag : new String[] {"Dashboard", "Settings", "Models"}) {
            // getSpecByTag gives null for a tag that was never added; the tag is used as the
            // failure message.
            assertNotNull(tag, tabs.getSpecByTag(tag));
        }
        assertEquals(0, main.getTabHost().getCurrentTab());
        // The explicit type argument makes get() return MainDashboardActivity, so findViewById
        // below needs no cast.
        MainDashboardActivity dashboard = Host.<MainDashboardActivity>openTab(main).get();
        TextView name = dashboard.findViewById(R.id.model_name_label);
        assertEquals(dashboard.getString(R.string.FirstModel), name.getText().toString());
    }

    /** The permissions are asked for once: no second request while the first is open, none after a denial. */
    @Test
    public void permissionsAreAskedOnce() throws Exception {
        Host.freshStore();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // The permission request shows up as an activity started for result; taking it off the
        // queue here lets the next line prove that no second request was queued while this one is
        // open.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // A null toast shows that starting the request put up no message.
        assertNull(ShadowToast.getTextOfLatestToast());
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // One result per requested name, with every entry set to PERMISSION_DENIED; for three
        // names that is {-1, -1, -1}.
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The names are echoed back with the results, since the result is matched to the request
        // through EXTRA_REQUEST_PERMISSIONS_NAMES.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
        // Pausing and resuming runs onResume again, which is where a repeated request would be
        // started.
        c.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
