package org.brinodex.programmer;

import android.widget.TextView;

import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.MainDashboardActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensThreeTabsAndTheDashboardShowsTheFirstModel() throws Exception {
        MainActivity main = Host.startMain().get();
        ShadowTabHost tabs = shadowOf(main.getTabHost());
        for (String tag : new String[] {"Dashboard", "Settings", "Models"}) {
            assertNotNull(tag, tabs.getSpecByTag(tag));
        }
        assertEquals(0, main.getTabHost().getCurrentTab());
        MainDashboardActivity dashboard = Host.<MainDashboardActivity>openTab(main).get();
        TextView name = dashboard.findViewById(R.id.model_name_label);
        assertEquals(dashboard.getString(R.string.FirstModel), name.getText().toString());
    }
}
