/*
 * These Robolectric tests cover the rate editors. They check the dashboard's three flight-mode
 * tables and its quick-edit panel, the dual-rate, expo and gains plot screens opened from
 * Settings, and GraphDataSource's gesture arithmetic on its own. Most tests reach a screen through
 * Host and edit it with taps, typed entries or synthetic touch gestures. They then check both the
 * shown text and the current model's register struct, which the screens write into. Register
 * writes are awaited with Host.until, and settle advances the main looper after each gesture so
 * posted work has run before any assertion.
 */
package org.brinodex.programmer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.activities.DualRateActivity;
import org.brinodex.programmer.activities.ExponentialActivity;
import org.brinodex.programmer.activities.GainsPriorityActivity;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.MainDashboardActivity;
import org.brinodex.programmer.activities.SettingsActivity;
import org.brinodex.programmer.extraclass.CustomViewPager;
import org.brinodex.programmer.extraclass.GraphDataSource;
import org.brinodex.programmer.fragments.FlightMode;
import org.brinodex.programmer.fragments.MainPagerAdapter;
import org.brinodex.programmer.models.JsonProcessor;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Observable;
import java.util.Observer;

import static org.brinodex.programmer.Host.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateEditorsTest {
    /**
     * Set by dashboard; editor uses it to switch to the Settings tab.
     */
    private MainActivity main;
    /**
     * Controller from the last dashboard call, or null before one, in which case editor launches
     * the app first.
     */
    private ActivityController<MainDashboardActivity> dash;

    /**
     * Looked up on each call rather than kept, so a model that addModel makes current during a
     * test is what model() and regs() return afterwards.
     */
    private static Model model() {
        return ((AS3XManager) RuntimeEnvironment.getApplication()).modelCache.getCurrentModel();
    }

    /**
     * Tests write into this struct before a screen is shown and read it after UI edits, so screens
     * and tests share the same object.
     */
    private static Structs.FP_REGS regs() {
        return model().registerStruct.regs;
    }

    /**
     * Runs the main-looper tasks that fall due within 500 ms of virtual time, so posted UI updates
     * and delayed callbacks complete before the test looks at views or registers.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Launches the main activity and opens its current tab, keeping both controllers for later
     * tests and for editor.
     */
    private ActivityController<MainDashboardActivity> dashboard() throws Exception {
        main = Host.startMain().get();
        return dash = Host.openTab(main);
    }

    /** From the dashboard to Settings, then its button starts the editor as a tap does. */
    private <T extends Activity> T editor(Class<T> type, String button) throws Exception {
        (dash == null ? dashboard() : dash).pause();
        // Tab 1 is selected so that openTab creates the Settings activity rather than the
        // dashboard.
        main.getTabHost().setCurrentTab(1);
        ActivityController<SettingsActivity> settings = Host.openTab(main);
        click(settings.get(), button);
        // Under Robolectric the button only records an Intent; the assertion checks that it
        // targets the requested editor before the test builds the editor itself.
        Intent started = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Settings is paused before the editor is created, as a real launch would pause it.
        settings.pause();
        // Built from the captured intent, so any extras the Settings button added reach the
        // editor.
        T editor = Robolectric.buildActivity(type, started).setup().get();
        settle();
        return editor;
    }

    /** One gesture through the window: down at the first point, moves, up at the last; fractions of the view. */
    private static void touch(Activity a, View v, float... xy) {
        // The view's offset in the window is added to the fractional points, so events go through
        // the activity's normal dispatch and land on this view.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Points come in x,y pairs. The first pair is DOWN, the last is UP and any between are
        // MOVE, so (.5,.5,.5,.5) is a tap in the centre. A single pair sends only DOWN.
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step 20 ms from a shared down time. A fraction of .5 on a view 200 px
            // wide whose window x is 40 gives x = 40 + 100 = 140.
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, at[0] + xy[2 * i] * v.getWidth(),
                    at[1] + xy[2 * i + 1] * v.getHeight(), 0);
            a.dispatchTouchEvent(e);
            // Dispatch is synchronous, so each pooled event can be returned right after use.
            e.recycle();
        }
        settle();
    }

    /**
     * Editor pages carry the string tag 10000 plus the axis index, so axis 0 is found as "10000".
     */
    private static View page(Activity a, int axis) {
        return a.getWindow().getDecorView().findViewWithTag("" + (10000 + axis));
    }

    private static String text(View parent, String tag) {
        return ((TextView) parent.findViewWithTag(tag)).getText().toString();
    }

    /**
     * Cells are searched only inside the page's axisLayout, so a tag reused elsewhere on the page
     * is not matched.
     */
    private static String cell(View fm, String tag) {
        return text(fm.findViewById(R.id.axisLayout), tag);
    }

    /**
     * Clicks the cell directly instead of sending touch events.
     */
    private static void tap(View fm, String tag) {
        fm.findViewById(R.id.axisLayout).findViewWithTag(tag).performClick();
    }

    /**
     * After switching the pager, settle lets it create the page's fragment. The pager can keep
     * several FlightMode fragments alive, so the match uses the flight_mode argument and requires
     * a created view; if none matches, the test fails.
     */
    private static View flightMode(MainDashboardActivity d, int fm) {
        ((ViewPager) d.findViewById(R.id.myfivepanelpager)).setCurrentItem(fm);
        settle();
        for (Fragment f : d.getSupportFragmentManager().getFragments()) {
            if (f instanceof FlightMode && f.getArguments().getInt("flight_mode") == fm && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + fm);
    }

    private static void enter(View page, int id, String value) {
        EditText box = page.findViewById(id);
        box.setText(value);
        // Only a key-down ENTER is sent after the text is set; the tests rely on it to commit the
        // typed value.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Registers are changed after the dashboard is already showing, so the pause and resume below
     * are what make it show them. Flight-mode pages are indexed from 0 but labelled from 1.
     */
    @Test
    public void dashboardShowsNameAndThreeFlightModeTables() throws Exception {
        dashboard();
        Structs.FP_REGS r = regs();
        r.legacy.rateGain[1][0] = (byte) 0x85;
        r.legacy.headingGain[1][1] = 33;
        r.axis[2].stickGain[1] = 30;
        r.axis[0].dualRatePos[1] = 110;
        r.axis[0].dualRateNeg[1] = 90;
        r.axis[1].expoPos[1] = 20;
        r.axis[1].expoNeg[1] = -15;
        r.differential.outterRollDifferential[1] = -20;
        model().wingType = 1;
        MainDashboardActivity d = dash.pause().resume().get();
        assertEquals(d.getString(R.string.FirstModel), Host.text(d.getWindow().getDecorView(), R.id.model_name_label));
        ImageView picture = d.findViewById(R.id.picture_image_reference);
        assertEquals(R.drawable.default_model_icon, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertTrue(((ViewPager) d.findViewById(R.id.myfivepanelpager)).getAdapter() instanceof MainPagerAdapter);
        assertEquals(3, ((ViewPager) d.findViewById(R.id.myfivepanelpager)).getAdapter().getCount());
        View fm2 = flightMode(d, 1);
        assertEquals("Flight Mode 2", Host.text(fm2, R.id.surface_setup_subtrim));
        // On the dashboard, a cell tag's hundreds digit picks the row and its last digit the axis
        // index, as the pairs set above show: axis[2].stickGain against "302" and axis[0].dualRate
        // against "400".
        assertEquals("5%", cell(fm2, "100"));
        assertEquals("33%", cell(fm2, "201"));
        assertEquals("70", cell(fm2, "302"));
        assertEquals("100", cell(fm2, "300"));
        assertEquals("110/90", cell(fm2, "400"));
        assertEquals("20/-15", cell(fm2, "501"));
        assertEquals("-20", cell(fm2, "600"));
        // With wingType set to 1, the test expects the row tagged 600 to be visible.
        assertEquals(View.VISIBLE, fm2.findViewWithTag("600").getVisibility());
        // Flight mode 3's registers were not touched here, so its cells must still show their
        // starting values.
        View fm3 = flightMode(d, 2);
        assertEquals("Flight Mode 3", Host.text(fm3, R.id.surface_setup_subtrim));
        assertEquals("100/100", cell(fm3, "400"));
        assertEquals("0%", cell(fm3, "100"));
    }

    /**
     * The test drives one quick edit per kind of cell and then checks that pausing the dashboard
     * saved the model file.
     */
    @Test
    public void dashboardQuickEditWritesTheRegistersWithinLimits() throws Exception {
        View fm1 = flightMode(dashboard().get(), 0);
        // Tapping a dual-rate cell opens the edit panel with the current first value. Plus first
        // raises both sides; after the left button, plus changes only the first value.
        tap(fm1, "401");
        assertEquals(View.VISIBLE, fm1.findViewById(R.id.edit_layout).getVisibility());
        assertEquals("100", Host.text(fm1, R.id.dashboard_edit_value_textedit1));
        fm1.findViewById(R.id.dashboard_plus_button).performClick();
        assertEquals("101/101", cell(fm1, "401"));
        fm1.findViewById(R.id.dashboard_left_button).performClick();
        fm1.findViewById(R.id.dashboard_plus_button).performClick();
        assertEquals("102/101", cell(fm1, "401"));
        // The test expects 130 to be shown as 125 and the entry of 7 to leave the second value at
        // 101.
        enter(fm1, R.id.dashboard_edit_value_textedit1, "130");
        enter(fm1, R.id.dashboard_edit_value_textedit2, "7");
        assertEquals("125/101", cell(fm1, "401"));
        // Register writes may happen after the view updates, so Host.until polls for them.
        assertTrue(Host.until(() -> regs().axis[1].dualRatePos[0] == 125 && regs().axis[1].dualRateNeg[0] == 101));

        // The cell is tapped twice; after the second tap the right button reads RELATIVE. The
        // steps below end with the cell showing 100% and the stored byte at 100.
        tap(fm1, "100");
        tap(fm1, "100");
        assertEquals("RELATIVE", Host.text(fm1, R.id.dashboard_right_button));
        fm1.findViewById(R.id.dashboard_right_button).performClick();
        fm1.findViewById(R.id.dashboard_minus_button).performClick();
        enter(fm1, R.id.dashboard_edit_value_textedit3, "150");
        assertEquals("100%", cell(fm1, "100"));
        assertTrue(Host.until(() -> regs().legacy.rateGain[0][0] == 100));

        tap(fm1, "302");
        tap(fm1, "302");
        // For this cell the shown and stored values differ; the test checks both the display "200"
        // and the register value -100.
        enter(fm1, R.id.dashboard_edit_value_textedit3, "250");
        assertEquals("200", cell(fm1, "302"));
        assertTrue(Host.until(() -> regs().axis[2].stickGain[0] == -100));
        // Pausing is expected to write the model to a JSON file named after it under
        // /sdcard/AS3XProgrammer. Reading it back through JsonProcessor shows the edits were saved
        // and not only held in memory.
        dash.pause();
        Structs.FP_REGS saved = new JsonProcessor("/sdcard/AS3XProgrammer/" + model().name)
                .retrieveModelByIndex(model().name).registerStruct.regs;
        assertEquals(125, saved.axis[1].dualRatePos[0]);
        assertEquals(-100, saved.axis[2].stickGain[0]);
    }

    /**
     * The model named Safe that is added below becomes current, so model() and regs() refer to it
     * from then on.
     */
    @Test
    public void naCellsRefuseEditing() throws Exception {
        dashboard();
        ((AS3XManager) RuntimeEnvironment.getApplication()).modelCache.addModel("Safe", 1, 254);
        model().ProductCode = 0xEE;
        regs().axis[0].stickGain[0] = 30;
        // Pause and resume make the dashboard redraw with the new model.
        View fm1 = flightMode(dash.pause().resume().get(), 0);
        assertEquals("NA", cell(fm1, "400"));
        assertEquals("NA", cell(fm1, "502"));
        assertEquals("NA", cell(fm1, "201"));
        assertEquals("30", cell(fm1, "300"));
        // ShadowToast.reset before each tap makes the assertion read this tap's toast rather than
        // one left from before. The expected text ends with a space.
        for (String na : new String[] {"402", "500", "200"}) {
            ShadowToast.reset();
            tap(fm1, na);
            assertEquals("Non Editable ", ShadowToast.getTextOfLatestToast());
        }
        // An editable cell on the same model still takes edits, and plus moves both the display
        // and the register by one.
        tap(fm1, "300");
        fm1.findViewById(R.id.dashboard_plus_button).performClick();
        assertEquals("31", cell(fm1, "300"));
        assertTrue(Host.until(() -> regs().axis[0].stickGain[0] == 31));
    }

    /**
     * Starting from expoNeg set to -5, the test expects plus to show 1/0 and two minus presses to
     * show 0/0.
     */
    @Test
    public void dashboardEditsSurviveSafeExpoSignsBadEntriesAndNoModel() throws Exception {
        dashboard();
        ((AS3XManager) RuntimeEnvironment.getApplication()).modelCache.addModel("Safe", 1, 254);
        regs().axis[0].expoNeg[0] = -5;
        View fm1 = flightMode(dash.pause().resume().get(), 0);
        tap(fm1, "500");
        fm1.findViewById(R.id.dashboard_plus_button).performClick();
        assertEquals("1/0", cell(fm1, "500"));
        fm1.findViewById(R.id.dashboard_minus_button).performClick();
        fm1.findViewById(R.id.dashboard_minus_button).performClick();
        assertEquals("0/0", cell(fm1, "500"));
        // A bare "-" and an 11-digit number, which is beyond int range, must both be ignored
        // without a crash, leaving 0/0.
        enter(fm1, R.id.dashboard_edit_value_textedit1, "-");
        enter(fm1, R.id.dashboard_edit_value_textedit2, "99999999999");
        assertEquals("0/0", cell(fm1, "500"));
        tap(fm1, "500");
        // The rate text is captured first, so a refused "-" entry can be shown to leave it
        // unchanged.
        String rate = cell(fm1, "100");
        tap(fm1, "100");
        enter(fm1, R.id.dashboard_edit_value_textedit3, "-");
        assertEquals(rate, cell(fm1, "100"));

        // The model list is emptied so the dashboard has no current model; a copy is kept and
        // restored at the end.
        java.util.List<Model> models = ((AS3XManager) RuntimeEnvironment.getApplication()).modelCache.models;
        java.util.List<Model> kept = new java.util.ArrayList<>(models);
        models.clear();
        View empty = flightMode(dash.pause().resume().get(), 1);
        tap(empty, "401");
        // With no model, the edit field is expected to be empty rather than the tap failing.
        assertEquals("", Host.text(empty, R.id.dashboard_edit_value_textedit1));
        models.addAll(kept);
    }

    /**
     * A tap on the frame enlarges its plot; the width is read afterwards from the same page.
     */
    private int enlargedWidth(Class<? extends Activity> type, String button, int frame) throws Exception {
        Activity a = editor(type, button);
        touch(a, page(a, 0).findViewById(frame), .5f, .5f, .5f, .5f);
        return page(a, 0).findViewById(frame).getWidth();
    }

    /**
     * ldpi has density 0.75, so the enlarged width is computed with a fractional scale; both
     * editors must give 251 px.
     */
    @Test
    @Config(qualifiers = "ldpi")
    public void enlargedExpoGraphScalesWithAFractionalDensity() throws Exception {
        assertEquals(251, enlargedWidth(ExponentialActivity.class, "EXPO", R.id.expo_graph1_frame));
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void enlargedGainsGraphScalesWithAFractionalDensity() throws Exception {
        assertEquals(251, enlargedWidth(GainsPriorityActivity.class, "GAINS", R.id.gains_plot_frame_fm1));
    }

    /**
     * Each editor page is one axis. The last digit of a value-table tag is the flight-mode index,
     * so on the roll page "100" is flight mode 1.
     */
    @Test
    public void dualRatePlotEditsTheSelectedFlightMode() throws Exception {
        DualRateActivity dr = editor(DualRateActivity.class, "DUAL RATE");
        CustomViewPager pager = dr.findViewById(R.id.dualrate_page_viewer);
        assertEquals(3, pager.getAdapter().getCount());
        View roll = page(dr, 0);
        assertEquals("ROLL", Host.text(roll, R.id.dualrate_activity_axis_name));
        assertEquals("100/100", text(roll.findViewById(R.id.dualrate_values_table), "100"));
        // Tapping the frame of plot 1 enlarges it, and the title gains the flight mode (two spaces
        // before FM). The pager then refuses swipes until the plot closes.
        touch(dr, roll.findViewById(R.id.dualrate_activity_1_plot_frame), .5f, .5f, .5f, .5f);
        View plot = roll.findViewById(R.id.dualrate_activity_1_plot);
        assertEquals("ROLL  FM 2", Host.text(roll, R.id.dualrate_activity_axis_name));
        assertEquals(335, plot.getWidth());
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        // A tap at a quarter of the height moves both sides, and the right label reads 101%.
        touch(dr, plot, .5f, .25f, .5f, .25f);
        assertEquals("101%", Host.text(roll, R.id.dualrate_activity_right_label));
        // After the right button, only the right side follows the drag down, ending at 75% while
        // the left stays at 101%. In the registers the right side is dualRatePos and the left is
        // dualRateNeg.
        roll.findViewById(R.id.dualrate_activity_right_button).performClick();
        touch(dr, plot, .5f, .4f, .5f, .5f, .5f, .6f, .5f, .6f);
        assertEquals("75%", Host.text(roll, R.id.dualrate_activity_right_label));
        assertEquals("101%", Host.text(roll, R.id.dualrate_activity_left_label));
        assertTrue(Host.until(() -> regs().axis[0].dualRatePos[1] == 75 && regs().axis[0].dualRateNeg[1] == 101));
        // A tap on the axis name closes the enlarged plot. The table shows left/right, the width
        // returns to 100 and the pager takes swipes again.
        touch(dr, roll.findViewById(R.id.dualrate_activity_axis_name), .5f, .2f, .5f, .2f);
        assertEquals("ROLL", Host.text(roll, R.id.dualrate_activity_axis_name));
        assertEquals("101/75", text(roll.findViewById(R.id.dualrate_values_table), "101"));
        assertEquals(100, plot.getWidth());
        assertTrue(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    /**
     * Plot 3 belongs to flight mode 3, so its register index is 2.
     */
    @Test
    public void expoPlotEditsTheSelectedSide() throws Exception {
        ExponentialActivity ex = editor(ExponentialActivity.class, "EXPO");
        View roll = page(ex, 0);
        touch(ex, roll.findViewById(R.id.expo_graph3_frame), .5f, .5f, .5f, .5f);
        View plot = roll.findViewById(R.id.expo_gyro_lowGain_fm3);
        assertEquals("ROLL  FM 3", Host.text(roll, R.id.expo_activity_axis_name));
        // A tap at a quarter of the height sets both sides to 1%. After the left button, the
        // upward drag moves only the left label, stored in expoNeg[2].
        touch(ex, plot, .5f, .25f, .5f, .25f);
        assertEquals("1%", Host.text(roll, R.id.expo_activity_left_label));
        assertEquals("1%", Host.text(roll, R.id.expo_activity_right_label));
        roll.findViewById(R.id.expo_activity_left_button).performClick();
        touch(ex, plot, .5f, .6f, .5f, .5f, .5f, .4f, .5f, .4f);
        assertEquals("41%", Host.text(roll, R.id.expo_activity_left_label));
        assertEquals("1%", Host.text(roll, R.id.expo_activity_right_label));
        assertTrue(Host.until(() -> regs().axis[0].expoNeg[2] == 41 && regs().axis[0].expoPos[2] == 1));
        touch(ex, roll.findViewById(R.id.expo_activity_axis_name), .5f, .2f, .5f, .2f);
        // Table tag "102" is flight mode 3, shown as left/right.
        assertEquals("41/1", text(roll.findViewById(R.id.expo_values_table), "102"));
    }

    /**
     * With the zoom panel open, the test expects the horizontal position of a gesture to choose
     * which of the three zoom values it moves.
     */
    @Test
    public void gainsPlotEditsRateHeadingPriorityAndFlags() throws Exception {
        GainsPriorityActivity g = editor(GainsPriorityActivity.class, "GAINS");
        View roll = page(g, 0);
        touch(g, roll.findViewById(R.id.gains_plot_frame_fm2), .5f, .5f, .5f, .5f);
        View plot = roll.findViewById(R.id.gains_plot_fm2);
        View zoom = roll.findViewById(R.id.gains_graph_button_select);
        assertEquals("ROLL  FM 2", Host.text(roll, R.id.gains_activity_axis_name));
        assertEquals(View.VISIBLE, zoom.getVisibility());
        touch(g, plot, .8f, .6f, .8f, .5f, .8f, .4f, .8f, .4f);
        assertEquals("20", text(zoom, "100"));
        touch(g, plot, .5f, .25f, .5f, .25f);
        assertEquals("1", text(zoom, "200"));
        touch(g, plot, .1f, .75f, .1f, .75f);
        assertEquals("99", text(zoom, "300"));
        // These two toggles and the later 1001 one are checked only through the registers.
        // Clicking 1001 changes the stored rate byte, while the table still shows 20%.
        zoom.findViewWithTag("1002").performClick();
        zoom.findViewWithTag("1004").performClick();
        assertTrue(Host.until(() -> regs().legacy.rateGain[1][0] == 20 && regs().legacy.headingGain[1][0] == 1
                && regs().axis[0].stickGain[1] == 1));
        zoom.findViewWithTag("1001").performClick();
        assertTrue(Host.until(() -> regs().legacy.rateGain[1][0] == (byte) 0x94));
        touch(g, roll.findViewById(R.id.gains_activity_axis_name), .5f, .2f, .5f, .2f);
        View table = roll.findViewById(R.id.gains_values_table);
        assertEquals(View.GONE, zoom.getVisibility());
        assertEquals("20%", text(table, "101"));
        assertEquals("1%", text(table, "201"));
        assertEquals("99", text(table, "301"));
    }

    /**
     * With a SAFE model, the heading column is expected to read and keep pidStability ki, here 40,
     * instead of headingGain, which was set to 7.
     */
    @Test
    public void safeModelGainsKeepHeadingInPidKi() throws Exception {
        dashboard();
        ((AS3XManager) RuntimeEnvironment.getApplication()).modelCache.addModel("Safe", 1, 254);
        regs().autopilot.pidStability[0][0].ki = 40;
        regs().legacy.headingGain[0][0] = 7;
        GainsPriorityActivity g = editor(GainsPriorityActivity.class, "GAINS");
        View roll = page(g, 0);
        assertEquals("40%", text(roll.findViewById(R.id.gains_values_table), "200"));
        touch(g, roll.findViewById(R.id.gains_plot_frame_fm1), .5f, .5f, .5f, .5f);
        touch(g, roll.findViewById(R.id.gains_plot_fm1), .5f, .25f, .5f, .25f);
        View zoom = roll.findViewById(R.id.gains_graph_button_select);
        assertEquals("1", text(zoom, "100"));
        assertEquals("40", text(zoom, "200"));
        assertTrue(Host.until(() -> regs().legacy.rateGain[0][0] == (byte) 0x81));
        assertEquals(40, regs().autopilot.pidStability[0][0].ki);
    }

    /** Feeds a gesture (pixels on a 200x200 view) to a data source and returns what its observer is told last. */
    private static Number[] gesture(GraphDataSource data, float... xy) {
        // The view is measured, not laid out, at exactly 200x200; the gesture coordinates are
        // pixels on that scale.
        View v = new View(RuntimeEnvironment.getApplication());
        v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // A one-element array lets the lambda store the last notification, since a captured local
        // must be effectively final.
        Number[][] last = new Number[1][];
        Observer o = (Observable ob, Object arg) -> last[0] = (Number[]) arg;
        // The observer is removed afterwards so later gestures on the same source report only
        // their own notifications. If none was sent, the result is null.
        data.addObserver(o);
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events go straight to touchEvent, so no window offset is added, and their times step
            // by 1 ms.
            data.touchEvent(v, MotionEvent.obtain(0, i, action, xy[2 * i], xy[2 * i + 1], 0));
        }
        data.removeObserver(o);
        return last[0];
    }

    /**
     * Takes elements 1 to 3 of a notification as ints; element 0 is not compared.
     */
    private static int[] ints(Number[] n) {
        return new int[] {n[1].intValue(), n[2].intValue(), n[3].intValue()};
    }

    /**
     * The source is reused, so each gesture starts from the values left by the one before.
     */
    @Test
    public void dualRateLimitsSidesAndSafeRange() {
        GraphDataSource dr = new GraphDataSource(GraphDataSource.GRAPH_DR, new float[] {120, 5, 0}, false, "0");
        // A 40 px upward drag in the default zone raises both values, but the first stops at 125
        // while the second goes from 5 to 30.
        assertArrayEquals(new int[] {125, 30, 0}, ints(gesture(dr, 100, 100, 100, 60, 100, 60)));
        dr.moveZone = GraphDataSource.MOVE_RIGHT;
        // With MOVE_RIGHT, a tap low on the view lowers only the second value, 30 to 29.
        assertArrayEquals(new int[] {125, 29, 0}, ints(gesture(dr, 100, 180, 100, 180)));
        dr.moveZone = GraphDataSource.MOVE_LEFT;
        // With MOVE_LEFT, downward drags move only the first value, 125 to 25, and then stop it at
        // 0.
        assertArrayEquals(new int[] {25, 29, 0}, ints(gesture(dr, 100, 20, 100, 180, 100, 180)));
        assertArrayEquals(new int[] {0, 29, 0}, ints(gesture(dr, 100, 0, 100, 200, 100, 200)));
        dr.moveZone = GraphDataSource.MOVE_BOTH;
        dr.receiverType = 254;
        // With receiverType 254, a full upward drag stops both values at 100 instead of 125.
        assertArrayEquals(new int[] {100, 100, 0}, ints(gesture(dr, 100, 200, 100, 0, 100, 0)));
    }

    @Test
    public void expoAndGainsLimitsAndZones() {
        GraphDataSource expo = new GraphDataSource(GraphDataSource.GRAPH_EXPO, new float[] {53, 90, 0}, false, "0");
        // A tap high on the view raises both expo values by 1. The next drag raises them by 40 and
        // 9, since the second stops at 100, and a full downward drag stops both at -100.
        assertArrayEquals(new int[] {54, 91, 0}, ints(gesture(expo, 100, 40, 100, 40)));
        assertArrayEquals(new int[] {94, 100, 0}, ints(gesture(expo, 100, 180, 100, 160, 100, 140, 100, 140)));
        assertArrayEquals(new int[] {-100, -100, 0}, ints(gesture(expo, 100, 0, 100, 200, 100, 200)));

        // Gains gestures start at different x positions, and the expected arrays show which of the
        // three values each one moves and where it stops: the first at 100 and the third at -100.
        GraphDataSource gains = new GraphDataSource(GraphDataSource.GRAPH_GAINS, new float[] {95, 10, 0}, false, "0");
        assertArrayEquals(new int[] {100, 10, 0}, ints(gesture(gains, 20, 100, 20, 60, 20, 60)));
        assertArrayEquals(new int[] {100, 11, 0}, ints(gesture(gains, 100, 40, 100, 40)));
        assertArrayEquals(new int[] {100, 11, -100}, ints(gesture(gains, 180, 100, 40, 100, 0, 100, 0, 100)));
        assertArrayEquals(new int[] {100, 11, -99}, ints(gesture(gains, 20, 150, 20, 150)));
        gains.receiverType = 254;
        // With receiverType 254, the same kind of tap lowers the first gains value from 100 to 99.
        assertArrayEquals(new int[] {99, 11, -99}, ints(gesture(gains, 100, 160, 100, 160)));
    }
}
