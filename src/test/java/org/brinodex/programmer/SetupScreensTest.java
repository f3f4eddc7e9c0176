/*
 * Robolectric tests drive the setup screens of the app with clicks, drags, pager moves and dialog
 * buttons, then check the views and the register bytes of the current model. Every screen works on
 * one shared model, reached through app(), model() and regs() and read anew on each call, so a
 * value written by one screen is read back by the next. Each test calls start() first so the model
 * store exists, opens a screen through open() or fromServo(), and pauses it before the next one
 * opens. Screens write their edits on another thread, so register checks go through eventually(),
 * which polls instead of reading once.
 */
package org.brinodex.programmer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.activities.AboutActivity;
import org.brinodex.programmer.activities.BalanceActivity;
import org.brinodex.programmer.activities.DualRateActivity;
import org.brinodex.programmer.activities.ExponentialActivity;
import org.brinodex.programmer.activities.FailSafeActivity;
import org.brinodex.programmer.activities.FlightModeActivity;
import org.brinodex.programmer.activities.FlightModeChannelActivity;
import org.brinodex.programmer.activities.GainsPriorityActivity;
import org.brinodex.programmer.activities.InitialSetupActivity;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.MainMixScreenActivity;
import org.brinodex.programmer.activities.NameAndPicture;
import org.brinodex.programmer.activities.PortAssigmentActivity;
import org.brinodex.programmer.activities.ReceiverOrientation;
import org.brinodex.programmer.activities.Safe_Envelop;
import org.brinodex.programmer.activities.Safe_Features;
import org.brinodex.programmer.activities.Safe_Panic;
import org.brinodex.programmer.activities.Safe_Throttle_to_Pitch;
import org.brinodex.programmer.activities.SettingsActivity;
import org.brinodex.programmer.activities.ShowModelSelector;
import org.brinodex.programmer.activities.SurfaceSetup;
import org.brinodex.programmer.activities.TravelActitivity;
import org.brinodex.programmer.activities.WizardActivity;
import org.brinodex.programmer.activities.Wingtype;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.brinodex.programmer.Host.click;
import static org.brinodex.programmer.Host.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * Unlike open(), the tests here never build MainActivity themselves; start() does it, so each test
 * gets its model from the app it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
    /**
     * The cast throws ClassCastException if the running application is not an AS3XManager, which
     * makes every helper below fail at once.
     */
    private static AS3XManager app() {
        return (AS3XManager) RuntimeEnvironment.getApplication();
    }

    /**
     * Read again on every call, so after RESET MODEL swaps the current model, later checks see the
     * new one, not a stale reference.
     */
    private static Model model() {
        return app().modelCache.getCurrentModel();
    }

    /** Starts the app as a user sees it first: the Dashboard tab builds the model store. */
    private static MainActivity start() throws Exception {
        // Host.openTab runs on the launcher's controller; the tab is paused right away so the
        // screen opened next is the only resumed one.
        MainActivity main = Host.startMain().get();
        Host.openTab(main).pause();
        return main;
    }

    /**
     * Every register assert in this file reads through here, so it always follows model() and the
     * current model.
     */
    private static Structs.FP_REGS regs() {
        return model().registerStruct.regs;
    }

    /** The screens hand their edits to the model on a thread of their own; wait for it. */
    private static void eventually(Object expected, Supplier<Object> actual) throws InterruptedException {
        // Up to 500 polls of 10 ms, about five seconds. equals() needs matching boxed types: an
        // expected (byte) 24 is a Byte and never equals an Integer 24, which is why the callers
        // cast their expected values.
        for (int i = 0; i < 500 && !expected.equals(actual.get()); i++)
            Thread.sleep(10);
        // Asserted once more after the wait so a timeout fails with both values in the message,
        // rather than passing silently.
        assertEquals(expected, actual.get());
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume and makes the activity visible, so layout has
        // sizes by the time drag() checks them.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        Host.idle();
        return c;
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // This intent carries no extras, so screens opened this way read only the current model.
        return open(screen, new Intent(app(), screen));
    }

    /** The intent the screen just started, checked against the class it must open. */
    private static Intent started(Activity from, Class<?> screen) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next start; when nothing was started it returns null and getComponent() throws, failing
        // the test.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and meta state is 0; the view gets the
        // event as if from the touch screen.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A finger put down at (x, y), moved by (dx, dy) in three steps and lifted. */
    private static void drag(View v, float x, float y, float dx, float dy) {
        // A view of zero size has not been laid out, and positions taken from its width and height
        // would all be 0.
        assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 3; i++)
            touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 3, y + dy * i / 3);
        // The lift repeats the last move's position, so the gesture ends where it was last seen.
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
        Host.idle();
    }

    private static int drawable(ImageView v) {
        // Returns the resource id the drawable was built from, so it can be compared with
        // R.drawable ids directly.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static void yes() {
        // Presses the positive button of the newest alert dialog; with no dialog shown
        // getLatestAlertDialog returns null and the call throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void settingsHubShowsTheModelAndOpensItsScreens() throws Exception {
        MainActivity main = start();
        // The settings screen is the tab at index 1, so it is selected before the tab is opened.
        main.getTabHost().setCurrentTab(1);
        ActivityController<SettingsActivity> c = Host.openTab(main);
        SettingsActivity s = c.get();
        assertEquals(model().name, text(s, R.id.model_name_label));
        assertEquals(R.drawable.default_model_icon, drawable((ImageView) s.findViewById(R.id.picture_image_reference)));
        String[] buttons = {"SETUP", "DUAL RATE", "EXPO", "GAINS", "MIXES", "ABOUT"};
        // Paired with buttons by index, so both arrays must keep the same length and order.
        Class<?>[] screens = {InitialSetupActivity.class, DualRateActivity.class, ExponentialActivity.class,
                GainsPriorityActivity.class, MainMixScreenActivity.class, AboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(s, buttons[i]);
            started(s, screens[i]);
        }
        int[] hidden = {R.id.travel_activity_right_button, R.id.Button02, R.id.travel_activity_right_label, R.id.TextView02};
        // This product code hides the four views; pause and resume make the screen read the model
        // again.
        model().ProductCode = 0xEE;
        c.pause().resume();
        for (int id : hidden)
            assertEquals(View.INVISIBLE, s.findViewById(id).getVisibility());
        // A parameter version of 254 shows the four views again even though the product code is
        // unchanged.
        model().parameterVersion = 254;
        c.pause().resume();
        for (int id : hidden)
            assertEquals(View.VISIBLE, s.findViewById(id).getVisibility());
    }

    @Test
    public void initialSetupHubOpensEveryScreen() throws Exception {
        start();
        InitialSetupActivity hub = open(InitialSetupActivity.class).get();
        // The safe button stays hidden for the fresh model, whose parameter version is not 254.
        assertEquals(View.INVISIBLE, hub.findViewById(R.id.cmd_safe).getVisibility());
        String[] buttons = {"NAME AND PICTURE", "RECEIVER ORIENTATION", "SURFACE SETUP", "FLIGHT MODE SWITCH",
                "FAIL-SAFE", "PORT ASSIGNMENT", "SETUP WIZARD"};
        Class<?>[] screens = {NameAndPicture.class, ReceiverOrientation.class, SurfaceSetup.class,
                FlightModeChannelActivity.class, FailSafeActivity.class, PortAssigmentActivity.class, WizardActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(hub, buttons[i]);
            started(hub, screens[i]);
        }
        // WING TYPE is left out of the loop because it starts nothing until the user confirms the
        // alert dialog.
        click(hub, "WING TYPE");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        yes();
        started(hub, Wingtype.class);
        // For a model with parameter version 254 the hub refuses the wing type screen: a toast
        // shows and the queue of started intents stays empty.
        model().parameterVersion = 254;
        click(hub, "WING TYPE");
        assertEquals("Wing type can not be changed for safe model", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void orientationSwipesTurnAndFlipTheReceiver() throws Exception {
        start();
        ReceiverOrientation o = open(ReceiverOrientation.class).get();
        View plane = o.findViewById(R.id.receiver_orientation_plane_image);
        ImageView receiver = o.findViewById(R.id.receiver_orientation_image);
        float x = plane.getWidth() / 2f, y = plane.getHeight() / 2f;
        // The fresh model is mounted on side 2, flipped.
        assertEquals(R.drawable.receiver_down, drawable(receiver));
        assertEquals(180f, receiver.getRotation(), 0);
        // A right swipe of 80 px moves the receiver to the next side; in this file each vertical
        // swipe, up or down, turns the flip over, between 0 and 180 degrees.
        drag(plane, x, y, 80, 0);
        eventually((byte) 24, () -> regs().system.axis2aircraft);
        eventually((byte) 0, () -> regs().system.axisDirection);
        assertEquals(R.drawable.receiver_left, drawable(receiver));
        drag(plane, x, y, 0, -80);
        eventually((byte) 3, () -> regs().system.axisDirection);
        assertEquals(0f, receiver.getRotation(), 0);
        // Mostly downward (60 down, 30 left), this drag counts as vertical, so it turns the flip
        // from 0 back to 180.
        drag(plane, x, y, -30, 60);
        eventually((byte) 0, () -> regs().system.axisDirection);
        assertEquals(180f, receiver.getRotation(), 0);
    }

    @Test
    public void orientationTableCoversEverySideAndFlipAndReadsBack() throws Exception {
        start();
        ActivityController<ReceiverOrientation> c = open(ReceiverOrientation.class);
        View plane = c.get().findViewById(R.id.receiver_orientation_plane_image);
        float x = plane.getWidth() / 2f, y = plane.getHeight() / 2f;
        // Asserted at once: 2 is the table's value for side 2 at 180 degrees, the fresh mounting,
        // so this short diagonal drag leaves the register as it was.
        drag(plane, x, y, 40, 30);
        assertEquals((byte) 2, regs().system.axisDirection);
        // side, then the direction for rotation 0 and 180
        int[][] table = {{0, 7, 4}, {1, 5, 6}, {2, 1, 2}, {3, 3, 0}};
        int[] drawables = {R.drawable.receiver_up, R.drawable.receiver_right, R.drawable.receiver_down, R.drawable.receiver_left};
        // Turns the fresh mounting from 180 to 0, so each right swipe in the loop lands on a side
        // at rotation 0 and checks row[1].
        drag(plane, x, y, 0, 80);
        // Sides 3 to 6 map through side % 4 to rows 3, 0, 1, 2, so all four rows are visited. For
        // side 3 the row is {3, 3, 0}: the axis byte 24 (odd side), direction 3 after the right
        // swipe, 0 after the flip, and the left image.
        for (int side = 3; side <= 6; side++) {
            int[] row = table[side % 4];
            drag(plane, x, y, 80, 0);
            eventually((byte) (row[0] % 2 == 0 ? 36 : 24), () -> regs().system.axis2aircraft);
            eventually((byte) row[1], () -> regs().system.axisDirection);
            drag(plane, x, y, 0, 80);
            eventually((byte) row[2], () -> regs().system.axisDirection);
            // The screen is paused and a second one is opened so the image and rotation are
            // checked as read back from the registers, not from the swiped screen.
            c.pause();
            ActivityController<ReceiverOrientation> again = open(ReceiverOrientation.class);
            ImageView receiver = again.get().findViewById(R.id.receiver_orientation_image);
            assertEquals(drawables[row[0]], drawable(receiver));
            assertEquals(180f, receiver.getRotation(), 0);
            again.pause();
            c.resume();
            // Turns the flip back to 0 so the next right swipe again starts from rotation 0.
            drag(plane, x, y, 0, -80);
        }
    }

    /** Pages a pager to the item, as a finished swipe does. */
    private static void page(Activity a, int pager, int item) {
        ((ViewPager) a.findViewById(pager)).setCurrentItem(item);
        // setCurrentItem skips the touch handling, so only the page-change path of the screen is
        // exercised.
        Host.idle();
    }

    @Test
    public void wingAndTailPagersRewriteTheOutputsAndOtherScreensSeeThem() throws Exception {
        start();
        ActivityController<InitialSetupActivity> h = open(InitialSetupActivity.class);
        click(h.get(), "WING TYPE");
        yes();
        // The Wingtype screen is opened with the intent the hub sent, so it gets the same extras
        // as in the app.
        Intent i = started(h.get(), Wingtype.class);
        h.pause();
        ActivityController<Wingtype> c = open(Wingtype.class, i);
        page(c.get(), R.id.wingtype_pager_holder, 1);
        // Wing page 1 writes 0xA1 to output 5 and gives surface 1 the CP_R_LEFT_1 axis.
        eventually((byte) 0xA1, () -> regs().servo.outputSurface2servo[5]);
        assertEquals(Structs.CP_R_LEFT_1, regs().surface[1].associatedAxis);
        // Tail page 4 rewrites surfaces 2 and 3 and output 3 together.
        page(c.get(), R.id.tailtype_pager_holder, 4);
        eventually((byte) Structs.CP_YNP_RIGHT, () -> regs().surface[2].associatedAxis);
        assertEquals((byte) 0xA3, regs().servo.outputSurface2servo[3]);
        assertEquals(Structs.CP_YP_LEFT, regs().surface[3].associatedAxis);
        c.pause();
        // The model's wing and tail fields are checked only after pause, after the registers have
        // been written.
        assertEquals(1, model().wingType);
        assertEquals(4, model().tailType);
        // SurfaceSetup opened afterwards shows the chosen tail: its image, the hidden right rudder
        // and clickable servos for the four tags.
        SurfaceSetup s = open(SurfaceSetup.class).get();
        assertEquals(R.drawable.planeimage_vtail, drawable((ImageView) s.findViewById(R.id.surface_tail_image)));
        assertEquals(View.INVISIBLE, s.findViewById(R.id.surface_right_rudder_image).getVisibility());
        FrameLayout plane = s.findViewById(R.id.surface_setup_main_frame);
        for (int tag : new int[] {20, 21, 26, 27})
            assertTrue(plane.findViewWithTag(tag).hasOnClickListeners());
    }

    @Test
    public void createServosReadsBackEveryWingAndTailTheWingScreenWrites() throws Exception {
        start();
        // Nine channels leave room for every wing page, so none is skipped in this test.
        model().numberOfChannels = 9;
        ActivityController<Wingtype> c = open(Wingtype.class);
        for (int wing = 1; wing <= 8; wing++) {
            page(c.get(), R.id.wingtype_pager_holder, wing);
            int expected = wing;
            // createServos rebuilds the servo list from the registers and sets wingType, so each
            // poll reads the wing back rather than a pager field.
            eventually(expected, () -> { model().createServos(470, 320); return model().wingType; });
        }
        page(c.get(), R.id.wingtype_pager_holder, 0);
        eventually(0, () -> { model().createServos(470, 320); return model().wingType; });
        for (int tail = 1; tail <= 4; tail++) {
            page(c.get(), R.id.tailtype_pager_holder, tail);
            int expected = tail;
            eventually(expected, () -> { model().createServos(470, 320); return model().tailType; });
        }
        page(c.get(), R.id.tailtype_pager_holder, 0);
        eventually(0, () -> { model().createServos(470, 320); return model().tailType; });
        // With wing page 7, tail page 0 reads back as tail 5 and tail pages 1 and 2 as 6 and 7:
        // page 2 gives 2 + 5 = 7, which the final asserts check.
        page(c.get(), R.id.wingtype_pager_holder, 7);
        eventually(5, () -> { model().createServos(470, 320); return model().tailType; });
        for (int tail = 6; tail <= 7; tail++) {
            page(c.get(), R.id.tailtype_pager_holder, tail - 5);
            int expected = tail;
            eventually(expected, () -> { model().createServos(470, 320); return model().tailType; });
        }
        c.pause();
        assertEquals(7, model().wingType);
        assertEquals(7, model().tailType);
    }

    @Test
    public void wingAndTailPagersOnlyTakeTailsThatFitThePorts() throws Exception {
        start();
        // With eight channels, wing page 6 leaves too few ports for tail 3.
        model().numberOfChannels = 8;
        ActivityController<Wingtype> c = open(Wingtype.class);
        ViewPager tails = c.get().findViewById(R.id.tailtype_pager_holder);
        page(c.get(), R.id.tailtype_pager_holder, 3);
        // Choosing wing 6 pushes the tail pager from 3 back to 2, and the model reads back 6/2.
        page(c.get(), R.id.wingtype_pager_holder, 6);
        eventually("6/2", () -> { model().createServos(470, 320); return model().wingType + "/" + model().tailType; });
        assertEquals(2, tails.getCurrentItem());
        // Asking for tail page 3 again lands on 4, so page 3 is skipped from both sides.
        page(c.get(), R.id.tailtype_pager_holder, 3);
        eventually("6/4", () -> { model().createServos(470, 320); return model().wingType + "/" + model().tailType; });
        assertEquals(4, tails.getCurrentItem());
    }

    private static void servo(Activity a, int tag) {
        ((View) a.findViewById(R.id.surface_setup_main_frame)).findViewWithTag(tag).performClick();
        Host.idle();
    }

    @Test
    public void surfaceSetupReversesAndSubTrimsTheTappedServo() throws Exception {
        start();
        SurfaceSetup s = open(SurfaceSetup.class).get();
        FrameLayout plane = s.findViewById(R.id.surface_setup_main_frame);
        int servos = 0;
        // Only the servo images carry a tag, so counting tagged children counts the servos drawn.
        for (int i = 0; i < plane.getChildCount(); i++)
            if (plane.getChildAt(i).getTag() != null)
                servos++;
        assertEquals(model().servoArray.size(), servos);
        // Servo 24 is the elevator on surface 1; tapping it opens the edit panel below the plane.
        servo(s, 24);
        View panel = s.findViewById(R.id.surface_edit_values_holder);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("ELEVATOR", text(s, R.id.tailtype_name_label1));
        assertEquals("100 / 100", text(s, R.id.surface_setup_travel_label));
        // Tag 100 reverses the servo, which sets the 0x80 bit of subTrimH.
        panel.findViewWithTag(100).performClick();
        eventually((byte) 0x80, () -> regs().surface[1].subTrimH);
        click(s, "SUB-TRIM");
        SeekBar bar = s.findViewById(R.id.seekBar1);
        // Sub-trim is 3 × (250 − progress) in eleven-bit two's complement across the low three
        // bits of subTrimH and subTrimL. Progress 300 gives −150, 2048 − 150 = 1898 = 0x76A, so L
        // is 0x6A and H is 0x07 plus the reverse bit, 0x87.
        bar.setProgress(300);
        // setProgress alone does not end a drag, so the stop-tracking callback is called by hand
        // to make the screen write.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        eventually((byte) 0x6A, () -> regs().surface[1].subTrimL);
        assertEquals((byte) 0x87, regs().surface[1].subTrimH);
        assertEquals("50 L", text(s, R.id.surface_setup_subtrim_change_label));
        // "+" moves progress to 301: −153 is 0x767, so L becomes 0x67 and the label 51.
        click(s, "+");
        eventually((byte) 0x67, () -> regs().surface[1].subTrimL);
        assertEquals("51 L", text(s, R.id.surface_setup_subtrim_change_label));
        click(s, "DONE");
        assertEquals("51 L", text(s, R.id.surface_setup_subtrim_1));
        // Reversing again clears the 0x80 bit and leaves the eleven value bits, 0x07; the label's
        // side turns from L to R.
        panel.findViewWithTag(100).performClick();
        eventually((byte) 0x07, () -> regs().surface[1].subTrimH);
        assertEquals("51 R", text(s, R.id.surface_setup_subtrim_1));
    }

    /** A user's drag of the bar: the bar moves and tells its listener the user moved it. */
    private static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress reports fromUser as false, so the listener is also called with true, as a
        // user's drag would report.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void subTrimIsMinusThreeTimesTheValueInElevenBitsAndStopsAt250() throws Exception {
        start();
        ActivityController<SurfaceSetup> c = open(SurfaceSetup.class);
        SurfaceSetup s = c.get();
        servo(s, 29);
        click(s, "SUB-TRIM");
        SeekBar bar = s.findViewById(R.id.seekBar1);
        // Progress 500 gives 3 × (250 − 500) = −750; 2048 − 750 = 1298 = 0x512, so H is 0x05 and L
        // 0x12.
        slide(bar, 500);
        eventually((byte) 0x12, () -> regs().surface[2].subTrimL);
        assertEquals((byte) 0x05, regs().surface[2].subTrimH);
        // At progress 500 "+" changes nothing: the label stays 250 R.
        click(s, "+");
        assertEquals("250 R", text(s, R.id.surface_setup_subtrim_change_label));
        // Progress 0 gives +750 = 0x2EE, so H is 0x02 and L 0xEE, and "-" keeps the bar at 0.
        slide(bar, 0);
        eventually((byte) 0xEE, () -> regs().surface[2].subTrimL);
        assertEquals((byte) 0x02, regs().surface[2].subTrimH);
        click(s, "-");
        assertEquals(0, bar.getProgress());
        assertEquals("250 L", text(s, R.id.surface_setup_subtrim_change_label));
        // Progress 249 gives 3 × 1 = 3, the smallest non-zero step, shown as 1 L.
        slide(bar, 249);
        eventually((byte) 0x03, () -> regs().surface[2].subTrimL);
        assertEquals((byte) 0x00, regs().surface[2].subTrimH);
        c.pause();
        // A new screen shows 1 L, so the label is built from the stored registers, not from the
        // bar.
        SurfaceSetup again = open(SurfaceSetup.class).get();
        servo(again, 29);
        assertEquals("1 L", text(again, R.id.surface_setup_subtrim_1));
    }

    @Test
    public void vTailAndElevonPanelsSwapTheirAxes() throws Exception {
        start();
        ActivityController<Wingtype> w = open(Wingtype.class);
        // Tail page 4 makes surface 1 a V-tail half with the CP_YNP_RIGHT axis.
        page(w.get(), R.id.tailtype_pager_holder, 4);
        eventually((byte) Structs.CP_YNP_RIGHT, () -> regs().surface[1].associatedAxis);
        w.pause();
        ActivityController<SurfaceSetup> c = open(SurfaceSetup.class);
        SurfaceSetup s = c.get();
        servo(s, 26);
        View panel = s.findViewById(R.id.surface_edit_values_holder_elevon);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("L. V-Tail", text(s, R.id.tailtype_name_label1_1));
        assertEquals("REV.RUDDER", text(s, R.id.values_holder_first_label_1));
        // Tag 102 swaps the axis to CP_YP_RIGHT; tag 101 swaps it back and sets the reverse bit of
        // subTrimH.
        panel.findViewWithTag(102).performClick();
        eventually((byte) Structs.CP_YP_RIGHT, () -> regs().surface[1].associatedAxis);
        panel.findViewWithTag(101).performClick();
        eventually((byte) Structs.CP_YNP_RIGHT, () -> regs().surface[1].associatedAxis);
        assertEquals((byte) 0x80, regs().surface[1].subTrimH);
        // The other half, servo 27, reverses on its own register, surface 2.
        servo(s, 27);
        panel.findViewWithTag(101).performClick();
        eventually((byte) 0x80, () -> regs().surface[2].subTrimH);
        c.pause();
        // The Wingtype controller left paused before is resumed, so the pager changes below apply
        // to the same screen.
        w.resume();
        page(w.get(), R.id.tailtype_pager_holder, 0);
        eventually((byte) Structs.CP_P_CENTER, () -> regs().surface[1].associatedAxis);
        // Wing page 7 puts surface 1 on an elevon axis, CP_RP_LEFT, in place of a tail axis.
        page(w.get(), R.id.wingtype_pager_holder, 7);
        eventually((byte) Structs.CP_RP_LEFT, () -> regs().surface[1].associatedAxis);
        w.pause();
        s = open(SurfaceSetup.class).get();
        servo(s, 22);
        assertEquals("REV.AILERON", text(s, R.id.values_holder_first_label_1));
        // On an elevon pair, swapping the axis on one half changes both: surface 1 goes to
        // CP_RNP_LEFT and surface 0 to CP_RNP_RIGHT.
        s.findViewById(R.id.surface_edit_values_holder_elevon).findViewWithTag(102).performClick();
        eventually((byte) Structs.CP_RNP_LEFT, () -> regs().surface[1].associatedAxis);
        assertEquals((byte) Structs.CP_RNP_RIGHT, regs().surface[0].associatedAxis);
    }

    /** Opens the screen behind a surface panel button for the servo with the given tag. */
    private static <T extends Activity> ActivityController<T> fromServo(int tag, String button, Class<T> screen) {
        // Each call opens a new SurfaceSetup, so a repeated call rebuilds the servo list from the
        // current registers.
        ActivityController<SurfaceSetup> c = open(SurfaceSetup.class);
        servo(c.get(), tag);
        click(c.get(), button);
        Intent i = started(c.get(), screen);
        // SurfaceSetup is paused before the target opens, keeping one resumed screen, and the
        // target gets the intent SurfaceSetup built.
        c.pause();
        return open(screen, i);
    }

    @Test
    public void travelDragChangesBothTravelsAndTheLabels() throws Exception {
        start();
        TravelActitivity t = fromServo(24, "TRAVEL", TravelActitivity.class).get();
        assertEquals("ELEVATOR", text(t, R.id.travel_activity_servo_name));
        View plot = t.findViewById(R.id.mySimpleXYPlot);
        // From 70% of the height the finger moves up by a fifth of the plot, raising both travels
        // above 100.
        drag(plot, plot.getWidth() / 2f, plot.getHeight() * 0.7f, 0, -plot.getHeight() * 0.2f);
        // Travels are signed bytes, so & 0xFF reads values above 127 as 128 to 255 rather than as
        // negatives.
        eventually(true, () -> (regs().surface[1].negTravel & 0xFF) > 100);
        int travel = regs().surface[1].negTravel & 0xFF;
        assertEquals(travel, regs().surface[1].posTravel & 0xFF);
        assertEquals(travel + "%", text(t, R.id.travel_activity_right_label));
        assertEquals(travel + "%", text(t, R.id.travel_activity_left_label));
    }

    @Test
    public void travelKeepsEachSideWhenTheScreenIsOpenedAgain() throws Exception {
        start();
        ActivityController<TravelActitivity> c = fromServo(29, "TRAVEL", TravelActitivity.class);
        // RIGHT limits the drag to one side; only negTravel changes while posTravel stays 100.
        click(c.get(), "RIGHT");
        View plot = c.get().findViewById(R.id.mySimpleXYPlot);
        drag(plot, plot.getWidth() * 0.8f, plot.getHeight() * 0.7f, 0, -plot.getHeight() * 0.2f);
        eventually(true, () -> (regs().surface[2].negTravel & 0xFF) > 100);
        int neg = regs().surface[2].negTravel & 0xFF;
        assertEquals(100, regs().surface[2].posTravel);
        c.pause();
        TravelActitivity t = fromServo(29, "TRAVEL", TravelActitivity.class).get();
        assertEquals(neg + "%", text(t, R.id.travel_activity_right_label));
        plot = t.findViewById(R.id.mySimpleXYPlot);
        // On the reopened screen no side is chosen; a tap low in the plot lowers both travels by
        // one, posTravel to 99 and negTravel to neg − 1.
        touch(plot, MotionEvent.ACTION_DOWN, plot.getWidth() / 2f, plot.getHeight() * 0.8f);
        touch(plot, MotionEvent.ACTION_UP, plot.getWidth() / 2f, plot.getHeight() * 0.8f);
        eventually((byte) 99, () -> regs().surface[2].posTravel);
        assertEquals(neg - 1, regs().surface[2].negTravel & 0xFF);
    }

    /** The user leaves the travel screen while it shows "Reading Receiver": the dialog goes with it. */
    @Test
    public void travelClosesTheReadingDialogWhenItIsLeft() throws Exception {
        start();
        ActivityController<TravelActitivity> c = fromServo(24, "TRAVEL", TravelActitivity.class);
        // The message sent here makes the app show a dialog over the screen, checked below.
        app().messageGenerator.appMessageHandler.sendEmptyMessage(6);
        Host.idle();
        Dialog reading = ShadowDialog.getLatestDialog();
        assertTrue(reading.isShowing());
        // Pause, stop and destroy are all run, as when the user leaves, so the dialog must close
        // on one of them.
        c.pause().stop().destroy();
        assertFalse(reading.isShowing());
    }

    @Test
    public void balanceDragMovesThePointOfTheTouchedZone() throws Exception {
        start();
        BalanceActivity b = fromServo(21, "BALANCE", BalanceActivity.class).get();
        assertEquals("R. AILERON", text(b, R.id.travel_activity_servo_name));
        View plot = b.findViewById(R.id.mySimpleXYPlot);
        // Dragging from the plot's center moves zone 3, the middle one of the seven balance
        // points.
        drag(plot, plot.getWidth() / 2f, plot.getHeight() / 2f, 0, -plot.getHeight() * 0.2f);
        eventually(true, () -> regs().surface[0].balance_Y[3] > 0);
        View frame = b.findViewById(R.id.travel_main_frame);
        // The label with tag "103" shows zone 3's value: label tags are 100 plus the zone, and are
        // Strings.
        assertEquals("" + regs().surface[0].balance_Y[3], ((TextView) frame.findViewWithTag("103")).getText().toString());
        for (int zone : new int[] {0, 1, 2, 4, 5, 6})
            assertEquals(0, regs().surface[0].balance_Y[zone]);
    }

    private static void tap(Activity a, int frame, String tag) {
        ((View) a.findViewById(frame)).findViewWithTag(tag).performClick();
        Host.idle();
    }

    private static String label(Activity a, int frame, String tag) {
        return ((TextView) ((View) a.findViewById(frame)).findViewWithTag(tag)).getText().toString();
    }

    @Test
    public void portAssignmentMovesServosAndChannelsToTheTappedPort() throws Exception {
        start();
        PortAssigmentActivity p = open(PortAssigmentActivity.class).get();
        int servos = R.id.port_assignment_main_frame, ports = R.id.port_assignment_port_frame;
        int aux = R.id.port_assignment_aux_channel_frame;
        assertEquals("3", label(p, servos, "24"));
        // An aux channel is chosen first, then a port: writing 1 into slot 2 takes servo 24 off
        // its port, which then reads NOA, and sets slot 4 to 0xFF.
        tap(p, aux, "70");
        tap(p, ports, "52");
        eventually((byte) 1, () -> regs().servo.outputSurface2servo[2]);
        assertEquals((byte) 0xFF, regs().servo.outputSurface2servo[4]);
        assertEquals("NOA", label(p, servos, "24"));
        assertEquals("3", label(p, aux, "70"));
        tap(p, aux, "70");
        // Moving the same channel to port 53 takes the port of servo 29 the same way.
        tap(p, ports, "53");
        eventually((byte) 1, () -> regs().servo.outputSurface2servo[3]);
        assertEquals("NOA", label(p, servos, "29"));
        tap(p, servos, "24");
        tap(p, ports, "54");
        // Port tags 51 to 55 write slots 1 to 5, and the label is the slot plus one: slot 4 reads
        // "5".
        eventually((byte) 0xA1, () -> regs().servo.outputSurface2servo[4]);
        assertEquals("5", label(p, servos, "24"));
        assertEquals("NOA", label(p, servos, "29"));
        tap(p, servos, "20");
        // Moving servo 20 writes 0xA0 to slot 5, clears slot 1 to 0xFF and shows servo 21 on "6"
        // as well.
        tap(p, ports, "55");
        eventually((byte) 0xA0, () -> regs().servo.outputSurface2servo[5]);
        assertEquals((byte) 0xFF, regs().servo.outputSurface2servo[1]);
        assertEquals("6", label(p, servos, "21"));
    }

    @Test
    public void portAssignmentKeepsThePairsSurfaceAndMovesAFlapChannel() throws Exception {
        start();
        // Written before the screen opens so the screen reads it: slot 5 holds a channel that
        // shows as aux 71 on port 6.
        regs().servo.outputSurface2servo[5] = (byte) 0x82;
        PortAssigmentActivity p = open(PortAssigmentActivity.class).get();
        int servos = R.id.port_assignment_main_frame, ports = R.id.port_assignment_port_frame;
        tap(p, servos, "24");
        tap(p, ports, "51");
        eventually((byte) 0xA1, () -> regs().servo.outputSurface2servo[1]);
        assertEquals("NOA", label(p, servos, "21"));
        tap(p, servos, "21");
        tap(p, ports, "52");
        eventually((byte) 0xA0, () -> regs().servo.outputSurface2servo[2]);
        assertEquals("6", label(p, R.id.port_assignment_aux_channel_frame, "71"));
        tap(p, R.id.port_assignment_aux_channel_frame, "71");
        // Moving aux 71 to port 53 writes 2 into slot 3 and sets its old slot 5 to 0xFF.
        tap(p, ports, "53");
        eventually((byte) 2, () -> regs().servo.outputSurface2servo[3]);
        assertEquals((byte) 0xFF, regs().servo.outputSurface2servo[5]);
    }

    @Test
    public void portAssignmentInTheWizardLeavesThePortPanelInPlace() throws Exception {
        start();
        // In wizard mode the screen runs as a wizard page; the margin of the port panel must not
        // change after an assignment.
        app().wizardMode = true;
        PortAssigmentActivity p = open(PortAssigmentActivity.class).get();
        View panel = p.findViewById(R.id.port_right_slider_scrollview);
        int margin = ((FrameLayout.LayoutParams) panel.getLayoutParams()).rightMargin;
        tap(p, R.id.port_assignment_main_frame, "24");
        tap(p, R.id.port_assignment_port_frame, "55");
        eventually((byte) 0xA1, () -> regs().servo.outputSurface2servo[5]);
        assertEquals(margin, ((FrameLayout.LayoutParams) panel.getLayoutParams()).rightMargin);
    }

    @Test
    public void failSafeSwitchTogglesHoldAndPresetBitsPerPort() throws Exception {
        start();
        ActivityController<FailSafeActivity> c = open(FailSafeActivity.class);
        View table = c.get().findViewById(R.id.failsafe_switchtable);
        // Each switch toggles one bit per port. The fresh model has bit 0 set, so the first tap
        // clears it to 0; port 2 then sets bit 2, value 4.
        table.findViewWithTag(0).performClick();
        eventually((byte) 0, () -> regs().servo.failsafe[0]);
        table.findViewWithTag(2).performClick();
        eventually((byte) 4, () -> regs().servo.failsafe[0]);
        c.pause();
        // A new screen reads the bit back, so one more tap on port 2 clears it.
        open(FailSafeActivity.class).get().findViewById(R.id.failsafe_switchtable).findViewWithTag(2).performClick();
        eventually((byte) 0, () -> regs().servo.failsafe[0]);
    }

    @Test
    public void failSafeBitsOfHighPortsGoToTheNextByte() throws Exception {
        start();
        model().numberOfChannels = 9;
        ActivityController<FailSafeActivity> c = open(FailSafeActivity.class);
        View table = c.get().findViewById(R.id.failsafe_switchtable);
        // Port n uses byte n / 8, bit n % 8: port 7 sets bit 7 of byte 0, giving 0x81 with the
        // fresh bit 0, and port 8 sets bit 0 of byte 1.
        table.findViewWithTag(7).performClick();
        eventually((byte) 0x81, () -> regs().servo.failsafe[0]);
        table.findViewWithTag(8).performClick();
        eventually((byte) 1, () -> regs().servo.failsafe[1]);
        c.pause();
        open(FailSafeActivity.class).get().findViewById(R.id.failsafe_switchtable).findViewWithTag(8).performClick();
        eventually((byte) 0, () -> regs().servo.failsafe[1]);
        assertEquals((byte) 0x81, regs().servo.failsafe[0]);
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void failSafeRowsScaleWithAFractionalDensity() throws Exception {
        start();
        // ldpi scales dp by 0.75; the switch and its row get pixel heights at that scale, rounded.
        View sw = open(FailSafeActivity.class).get().findViewById(R.id.failsafe_switchtable).findViewWithTag(0);
        assertEquals(33, sw.getLayoutParams().height);
        assertEquals(37, ((View) sw.getParent()).getLayoutParams().height);
    }

    @Test
    public void flightModeRowsSetTheSwitchChannel() throws Exception {
        start();
        model().ProductCode = 219;
        // With this product code the screen lists seven rows; the last one is checked for the
        // fresh model.
        FlightModeChannelActivity f = open(FlightModeChannelActivity.class).get();
        ViewGroup rows = f.findViewById(R.id.flButtons);
        assertEquals(7, rows.getChildCount());
        assertEquals(View.VISIBLE, rows.getChildAt(6).findViewById(R.id.imCheck).getVisibility());
        // Rows 0 to 5 choose channels, numbered as the row plus four: row 5 gives 9 and row 1
        // gives 5. Row 6 writes 0xFF.
        rows.getChildAt(5).performClick();
        eventually((byte) 9, () -> regs().system.flightModeSwitch);
        // Only one row shows the check mark at a time; choosing row 5 hides the mark on row 6.
        assertEquals(View.VISIBLE, rows.getChildAt(5).findViewById(R.id.imCheck).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(6).findViewById(R.id.imCheck).getVisibility());
        rows.getChildAt(6).performClick();
        eventually((byte) 0xFF, () -> regs().system.flightModeSwitch);
        rows.getChildAt(1).performClick();
        eventually((byte) 5, () -> regs().system.flightModeSwitch);
    }

    @Test
    public void olderFlightModeScreenWorksWhenStarted() throws Exception {
        start();
        FlightModeActivity f = open(FlightModeActivity.class).get();
        View check = f.findViewById(R.id.imCheck);
        int height = f.findViewById(R.id.flButtons).getHeight();
        assertTrue(height > 0);
        f.findViewById(R.id.tvAux2).performClick();
        eventually((byte) 6, () -> regs().system.flightModeSwitch);
        assertEquals(View.VISIBLE, check.getVisibility());
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) check.getLayoutParams();
        int top = ((FrameLayout.LayoutParams) f.findViewById(R.id.flButtons).getLayoutParams()).topMargin;
        // The check is placed with integer steps: for a height of 340, 340 / 6 × 3 = 168 and 340 /
        // 34 = 10, so it sits 178 below the top margin of the buttons.
        assertEquals(top + height / 6 * 3 + height / 34, p.topMargin);
        f.findViewById(R.id.tvUnassigned).performClick();
        eventually((byte) 0xFF, () -> regs().system.flightModeSwitch);
    }

    /** Runs the page the wizard just started, presses one of its wizard buttons and hands its result back. */
    private static void step(WizardActivity wizard, Class<? extends Activity> page, String button) {
        // The wizard starts each page for a result; the page's intent is taken off the queue so
        // the next step sees the next page.
        ShadowActivity.IntentForResult next = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(page.getName(), next.intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = open(page, next.intent);
        click(c.get(), button);
        // For a model with parameter version 254, NEXT on port assignment opens a confirmation
        // before the page ends.
        if (button.equals("NEXT") && page == PortAssigmentActivity.class && model().parameterVersion == 254)
            yes();
        // Every wizard button must finish its page, or the wizard would get no result to go on.
        assertTrue(c.get().isFinishing());
        c.pause();
        // The page's result code and intent go back to the wizard, which then starts the next page
        // or, after BACK, the previous one.
        shadowOf(wizard).receiveResult(next.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        Host.idle();
    }

    @Test
    public void wizardRunsItsPagesWithBackAndNextAndEnds() throws Exception {
        start();
        ActivityController<InitialSetupActivity> h = open(InitialSetupActivity.class);
        click(h.get(), "SETUP WIZARD");
        Intent i = started(h.get(), WizardActivity.class);
        h.pause();
        WizardActivity wizard = open(WizardActivity.class, i).get();
        // Opening the wizard sets wizardMode on the app.
        assertTrue(app().wizardMode);
        step(wizard, NameAndPicture.class, "NEXT");
        // BACK on the orientation page returns to name and picture, and the steps then go forward
        // again.
        step(wizard, ReceiverOrientation.class, "BACK");
        step(wizard, NameAndPicture.class, "NEXT");
        step(wizard, ReceiverOrientation.class, "NEXT");
        step(wizard, FlightModeChannelActivity.class, "NEXT");
        step(wizard, Wingtype.class, "NEXT");
        step(wizard, SurfaceSetup.class, "NEXT");
        step(wizard, FailSafeActivity.class, "NEXT");
        // The wizard is still open before the last page of a plain model.
        assertFalse(wizard.isFinishing());
        step(wizard, PortAssigmentActivity.class, "NEXT");
        // NEXT on port assignment ends a plain model's wizard, which also clears wizardMode.
        assertTrue(wizard.isFinishing());
        assertFalse(app().wizardMode);
    }

    @Test
    public void wizardTakesTheSafePagesForASafeModel() throws Exception {
        start();
        ActivityController<InitialSetupActivity> c = open(InitialSetupActivity.class);
        InitialSetupActivity hub = c.get();
        click(hub, "RESET MODEL");
        yes();
        ShadowActivity.IntentForResult pick = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(ShowModelSelector.class.getName(), pick.intent.getComponent().getClassName());
        // Result code 2 with a name and ID picks a model from the selector; the reset model then
        // has parameter version 254.
        shadowOf(hub).receiveResult(pick.intent, 2, new Intent().putExtra("MESSAGE", "Night Visionaire").putExtra("ID", 2));
        assertEquals(254, model().parameterVersion);
        click(hub, "SETUP WIZARD");
        Intent i = started(hub, WizardActivity.class);
        c.pause();
        WizardActivity wizard = open(WizardActivity.class, i).get();
        // A model with parameter version 254 runs the seven plain pages and then the safe pages,
        // in this order.
        for (Class<? extends Activity> page : new Class[] {NameAndPicture.class, ReceiverOrientation.class,
                FlightModeChannelActivity.class, Wingtype.class, SurfaceSetup.class, FailSafeActivity.class,
                PortAssigmentActivity.class, Safe_Features.class, Safe_Panic.class, Safe_Throttle_to_Pitch.class})
            step(wizard, page, "NEXT");
        assertFalse(wizard.isFinishing());
        // Safe_Envelop is the last page; the wizard finishes once it returns.
        step(wizard, Safe_Envelop.class, "NEXT");
        assertTrue(wizard.isFinishing());
    }
}
