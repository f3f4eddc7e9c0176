/*
 * These tests cover the SAFE settings screens for a model added through addModel: the menu grid,
 * the Features, Panic, Throttle-to-Pitch and Envelop screens writing autopilot registers, the
 * setup wizard's page order, and edits reaching a receiver held in D2xxManager.receiver. safeModel
 * must run first in each test, since it launches the app and sets app and front. open then pauses
 * whatever front holds and makes the new screen front, so one screen at a time is resumed. stop
 * shuts down the FSK handler when a test has brought up the USB link.
 */
package org.brinodex.programmer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ftdi.j2xx.D2xxManager;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.activities.FailSafeActivity;
import org.brinodex.programmer.activities.FlightModeChannelActivity;
import org.brinodex.programmer.activities.InitialSetupActivity;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.NameAndPicture;
import org.brinodex.programmer.activities.PortAssigmentActivity;
import org.brinodex.programmer.activities.ReceiverOrientation;
import org.brinodex.programmer.activities.SafeSettingsActivity;
import org.brinodex.programmer.activities.Safe_Envelop;
import org.brinodex.programmer.activities.Safe_Features;
import org.brinodex.programmer.activities.Safe_Panic;
import org.brinodex.programmer.activities.Safe_Throttle_to_Pitch;
import org.brinodex.programmer.activities.SurfaceSetup;
import org.brinodex.programmer.activities.WizardActivity;
import org.brinodex.programmer.activities.Wingtype;
import org.brinodex.programmer.communication.usb.FSKCommunication_USB;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


import receiver.Receiver;

import static org.brinodex.programmer.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SafeScreensTest {
    private AS3XManager app;
    /**
     * Kept so safeModel can pause the launcher once the dashboard tab is open.
     */
    private ActivityController<MainActivity> launcher;
    /**
     * The screen currently resumed; open pauses it before building the next.
     */
    private ActivityController<? extends Activity> front;

    /** The app starts on its dashboard, then a SAFE model is added as the Models tab adds one: it becomes current. */
    private Model safeModel() throws ClassNotFoundException {
        launcher = Host.startMain();
        front = Host.openTab(launcher.get());
        // The launcher is paused after its tab is created, leaving the dashboard in front.
        launcher.pause();
        app = (AS3XManager) RuntimeEnvironment.getApplication();
        app.modelCache.addModel("New Model 2", 5, 254);
        return app.modelCache.getCurrentModel();
    }

    /**
     * Builds the screen without an intent, then idles so posted setup work has run before the
     * caller looks at views.
     */
    private <T extends Activity> T open(Class<T> screen) {
        front.pause();
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        front = c;
        Host.idle();
        return c.get();
    }


    /** Drags a seek bar to value and lets go, as the user does. */
    private static void release(View panel, int id, int value) {
        SeekBar bar = panel.findViewById(id);
        bar.setProgress(value);
        // setProgress calls onProgressChanged but not onStopTrackingTouch. Calling the listener
        // directly mimics letting go, which the register assertions after each release depend on.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Checks that the plot bitmap matches the view's laid-out size and returns the drawable so
     * callers can compare identity before and after an edit.
     */
    private static Drawable plot(View panel) {
        ImageView plot = panel.findViewById(R.id.valuePlot);
        BitmapDrawable d = (BitmapDrawable) plot.getDrawable();
        assertEquals(plot.getWidth(), d.getBitmap().getWidth());
        assertEquals(plot.getHeight(), d.getBitmap().getHeight());
        return d;
    }

    /**
     * getChildAt counts only rows the list has laid out, so i is a visible row.
     */
    private static CheckedTextView row(View page, int list, int i) {
        return ((ListView) page.findViewById(list)).getChildAt(i).findViewById(R.id.left_label);
    }

    @After
    public void stop() {
        // Only a USB FSK link has a read thread; stopping the handler and clearing
        // bReadThreadGoing leave nothing running into the next test.
        if (app != null && app.messageGenerator.communicationLink instanceof FSKCommunication_USB) {
            app.stopFskHandler();
            ((FSKCommunication_USB) app.messageGenerator.communicationLink).bReadThreadGoing = false;
        }
    }

    /**
     * Cells are checked from last to first; each click records one started intent, and
     * getNextStartedActivity consumes it, so each assertion sees the intent from the cell just
     * clicked.
     */
    @Test
    public void menuShowsTheFourScreensAndATapOpensEach() throws Exception {
        safeModel();
        SafeSettingsActivity menu = open(SafeSettingsActivity.class);
        GridView grid = menu.findViewById(R.id.safeGrid);
        String[] labels = {"Features", "Panic", "Throttle To Pitch", "Envelop"};
        int[] icons = {R.drawable.features, R.drawable.panic, R.drawable.safeangle, R.drawable.envelop};
        Class<?>[] screens = {Safe_Features.class, Safe_Panic.class, Safe_Throttle_to_Pitch.class, Safe_Envelop.class};
        assertEquals(4, grid.getChildCount());
        for (int i = 3; i >= 0; i--) {
            View cell = grid.getChildAt(i);
            assertEquals(labels[i], text(cell, R.id.grid_text));
            // The icon is taken as the first child of the cell.
            ImageView icon = (ImageView) ((ViewGroup) cell).getChildAt(0);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            grid.performItemClick(cell, i, grid.getItemIdAtPosition(i));
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Pager pages are tagged 10000 plus the flight-mode index, so "10002" is flight mode 3.
     */
    @Test
    public void featureTicksSetTheFeatureBitsOfEachFlightModeAndAxis() throws Exception {
        Structs.STR_FP_ATTITUDE[][] att = safeModel().registerStruct.regs.autopilot.attitude;
        Safe_Features screen = open(Safe_Features.class);
        ViewPager pager = screen.findViewById(R.id.safeFeaturePager);
        pager.setCurrentItem(2);
        Host.idle();
        View page = pager.findViewWithTag("10002");
        assertEquals("Flight Mode 3", text(page, R.id.txtFlightMode));
        // All four roll rows start ticked. After all are unticked, flight mode 3's roll feature
        // byte is expected to read 0x91, and unticking pitch row 3 gives 0xBF.
        for (int i = 0; i < 4; i++) {
            assertTrue(row(page, R.id.rollListView, i).isChecked());
            row(page, R.id.rollListView, i).performClick();
            assertFalse(row(page, R.id.rollListView, i).isChecked());
        }
        assertTrue(Host.until(() -> att[2][0].feature == (byte) 0x91));
        row(page, R.id.pitchListView, 3).performClick();
        assertTrue(Host.until(() -> att[2][1].feature == (byte) 0xBF));
        // Flight mode 1 keeps 0xFF, showing that ticks change only the shown flight mode.
        assertEquals((byte) 0xFF, att[0][0].feature);
    }

    /**
     * After notifyDataSetChanged rebinds the rows, an untick must still show as unticked; the
     * second click is expected to set the bit with mask 2 again.
     */
    @Test
    public void aTickStaysAsSetWhenTheListIsDrawnAgain() throws Exception {
        Structs.STR_FP_ATTITUDE[][] att = safeModel().registerStruct.regs.autopilot.attitude;
        View page = ((ViewPager) open(Safe_Features.class).findViewById(R.id.safeFeaturePager)).findViewWithTag("10000");
        row(page, R.id.rollListView, 0).performClick();
        ((BaseAdapter) ((ListView) page.findViewById(R.id.rollListView)).getAdapter()).notifyDataSetChanged();
        Host.idle();
        assertFalse(row(page, R.id.rollListView, 0).isChecked());
        row(page, R.id.rollListView, 0).performClick();
        assertTrue(Host.until(() -> (att[0][0].feature & 2) != 0));
    }

    @Test
    public void panicSourceAndAnglesSetThePanicRegisters() throws Exception {
        // The same panic struct is read after each release, so each assertion checks one field
        // written by the screen.
        Structs.STR_FP_PANIC panic = safeModel().registerStruct.regs.autopilot.panic;
        Safe_Panic screen = open(Safe_Panic.class);
        ((Spinner) screen.findViewById(R.id.panicSource)).setSelection(3);
        Host.idle();
        assertTrue(Host.until(() -> panic.source == 3));
        // Both panels share the seek-bar ids, so the roll ids are looked up inside each panel's
        // own view.
        View roll = screen.findViewById(R.id.rollPanic);
        View pitch = screen.findViewById(R.id.pitchPanic);
        assertEquals("Pitch", text(pitch, R.id.txtAxis));
        Drawable before = plot(roll);
        release(roll, R.id.rollHighSeek, 40);
        assertTrue(Host.until(() -> panic.envelope[0].pos == 40));
        release(roll, R.id.rollLowSeek, 25);
        assertTrue(Host.until(() -> panic.envelope[0].neg == 25));
        release(pitch, R.id.rollHighSeek, 90);
        assertTrue(Host.until(() -> panic.envelope[1].pos == 90));
        release(pitch, R.id.rollLowSeek, 10);
        assertTrue(Host.until(() -> panic.envelope[1].neg == 10));
        assertEquals("40", text(roll, R.id.txtRollHighAngle));
        assertEquals("25", text(roll, R.id.txtRollLowAngle));
        assertEquals("90", text(pitch, R.id.txtRollHighAngle));
        assertEquals("10", text(pitch, R.id.txtRollLowAngle));
        // An edit is expected to replace the plot's drawable rather than redraw the same one.
        assertNotSame(before, plot(roll));
        plot(pitch);
    }

    @Test
    public void throttleToPitchPanelsSetLowAndHighEntries() throws Exception {
        // Entry 0 is the low-throttle panel and entry 1 the high one; the ids keep the spelling
        // thrashold.
        Structs.STR_FP_T2P[] t2p = safeModel().registerStruct.regs.autopilot.thr2pitch;
        Safe_Throttle_to_Pitch screen = open(Safe_Throttle_to_Pitch.class);
        View low = screen.findViewById(R.id.lowThrottle);
        View high = screen.findViewById(R.id.highThrottle);
        Drawable before = plot(high);
        release(low, R.id.throttle, 30);
        assertTrue(Host.until(() -> t2p[0].angle == 30));
        release(low, R.id.thrashold, 20);
        assertTrue(Host.until(() -> t2p[0].threshold == 20));
        release(high, R.id.throttle, 60);
        assertTrue(Host.until(() -> t2p[1].angle == 60));
        release(high, R.id.thrashold, 80);
        assertTrue(Host.until(() -> t2p[1].threshold == 80));
        assertEquals("30 deg", text(low, R.id.txtThrottle));
        assertEquals("20%", text(low, R.id.txtThrashold));
        assertEquals("High Throttle", text(high, R.id.txtAxis));
        assertEquals("60 deg", text(high, R.id.txtThrottle));
        assertEquals("80%", text(high, R.id.txtThrashold));
        assertNotSame(before, plot(high));
    }

    @Test
    public void envelopePagesSetRollAndPitchLimitsPerFlightMode() throws Exception {
        Structs.STR_FP_ATTITUDE[][] att = safeModel().registerStruct.regs.autopilot.attitude;
        Safe_Envelop screen = open(Safe_Envelop.class);
        ViewPager pager = screen.findViewById(R.id.safeEnvelopPager);
        pager.setCurrentItem(2);
        Host.idle();
        // The page title is read from the whole window, not from the page.
        assertEquals("Flight Mode 3", text(screen.getWindow().getDecorView(), R.id.flight_mode));
        View page = pager.findViewWithTag("10002");
        View roll = page.findViewById(R.id.rollEnvelop);
        View pitch = page.findViewById(R.id.pitchEnvelop);
        release(roll, R.id.rollHighSeek, 45);
        assertTrue(Host.until(() -> att[2][0].envelopePos == 45));
        release(roll, R.id.rollLowSeek, 35);
        assertTrue(Host.until(() -> att[2][0].envelopeNeg == 35));
        release(pitch, R.id.rollHighSeek, 20);
        assertTrue(Host.until(() -> att[2][1].envelopePos == 20));
        release(pitch, R.id.rollLowSeek, 30);
        assertTrue(Host.until(() -> att[2][1].envelopeNeg == 30));
        assertEquals("35", text(roll, R.id.txtRollLowAngle));
        assertEquals("Pitch", text(pitch, R.id.txtAxis));
        assertEquals("30", text(pitch, R.id.txtRollLowAngle));
        // Flight mode 2's roll entry keeps 0xFF, so edits stay on the shown page.
        assertEquals((byte) 0xFF, att[1][0].envelopePos);
        plot(roll);
    }

    @Test
    public void wizardRunsTheSafePagesAfterPortAssignmentWithBackAndNext() throws Exception {
        safeModel();
        InitialSetupActivity hub = open(InitialSetupActivity.class);
        // The wizard button is wired through android:onClick, so it is found by handler name
        // rather than id.
        clickHandler(hub, "wizardClicked");
        Intent start = shadowOf(hub).getNextStartedActivity();
        front.pause();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, start).setup().get();
        assertTrue(app.wizardMode);
        // Safe_Features and Safe_Panic appear twice because at step 8 the back button is pressed
        // on Safe_Panic, and the wizard returns to Safe_Features.
        Class<?>[] pages = {NameAndPicture.class, ReceiverOrientation.class, FlightModeChannelActivity.class,
                Wingtype.class, SurfaceSetup.class, FailSafeActivity.class, PortAssigmentActivity.class,
                Safe_Features.class, Safe_Panic.class, Safe_Features.class, Safe_Panic.class,
                Safe_Throttle_to_Pitch.class, Safe_Envelop.class};
        for (int i = 0; i < pages.length; i++) {
            // Each page is started for result; the test builds it from the recorded intent and
            // sends its result back, which leads the wizard to start the next page.
            ShadowActivity.IntentForResult next = shadowOf(wizard).getNextStartedActivityForResult();
            assertEquals(pages[i].getName(), next.intent.getComponent().getClassName());
            ActivityController<? extends Activity> page = Robolectric.buildActivity(
                    pages[i].asSubclass(Activity.class), next.intent).setup();
            Host.idle();
            View nav = page.get().findViewById(i == 8 ? R.id.back_button : R.id.next_button);
            assertEquals(View.VISIBLE, nav.getVisibility());
            nav.performClick();
            // Next on port assignment asks whether to enable SAFE; accepting it is what makes the
            // SAFE pages follow.
            if (i == 6) {
                AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("Would you like to enable SAFE... ?", shadowOf(ask).getMessage().toString());
                ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Host.idle();
            }
            page.pause();
            // Each page must finish itself after its navigation button, or the wizard would never
            // receive its result.
            assertTrue(pages[i].getName(), page.get().isFinishing());
            shadowOf(wizard).receiveResult(next.intent, shadowOf(page.get()).getResultCode(),
                    shadowOf(page.get()).getResultIntent());
        }
        // After the last page the wizard finishes and clears wizardMode, which it had set on
        // start.
        assertTrue(wizard.isFinishing());
        assertFalse(app.wizardMode);
    }

    @Test
    public void safeEditsReachAConnectedReceiver() throws Exception {
        // The receiver is set before safeModel so that the attach broadcast finds it; the test
        // waits until the link reports sync before editing.
        Receiver rx = D2xxManager.receiver = new Receiver();
        rx.version = 254;
        safeModel();
        launcher.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsSync));
        View features = ((ViewPager) open(Safe_Features.class).findViewById(R.id.safeFeaturePager)).findViewWithTag("10000");
        row(features, R.id.pitchListView, 0).performClick();
        // Each edit is checked in the receiver's own register bytes, not the model's struct.
        assertTrue(Host.until(() -> regs(rx).attitude[0][1].feature == (byte) 0xFD));
        release(open(Safe_Panic.class).findViewById(R.id.rollPanic), R.id.rollHighSeek, 40);
        assertTrue(Host.until(() -> regs(rx).panic.envelope[0].pos == 40));
        release(open(Safe_Throttle_to_Pitch.class).findViewById(R.id.highThrottle), R.id.thrashold, 70);
        assertTrue(Host.until(() -> regs(rx).thr2pitch[1].threshold == 70));
        View page = ((ViewPager) open(Safe_Envelop.class).findViewById(R.id.safeEnvelopPager)).findViewWithTag("10000");
        release(page.findViewById(R.id.pitchEnvelop), R.id.rollLowSeek, 15);
        assertTrue(Host.until(() -> regs(rx).attitude[0][1].envelopeNeg == 15));
    }

    private static Structs.STR_FP_AUTOPILOT regs(Receiver rx) {
        // Parses a copy of the receiver's register bytes, with a second buffer of 64 bytes, and
        // returns the autopilot part.
        return new Structs(rx.regs.clone(), new byte[64]).regs.autopilot;
    }

    /** Taps the view whose android:onClick names handler. */
    static void clickHandler(Activity screen, String handler) {
        // Fails, naming the handler, when no view in the window declares it.
        assertTrue(handler, clickIn(screen.getWindow().getDecorView(), handler));
    }

    /**
     * Searches depth-first for a view whose listener comes from android:onClick, reads that
     * listener's private mMethodName by reflection and clicks the first view that matches. A
     * reflection failure becomes a test failure.
     */
    private static boolean clickIn(View v, String handler) {
        View.OnClickListener l = shadowOf(v).getOnClickListener();
        if (l != null && l.getClass().getName().endsWith("DeclaredOnClickListener")) {
            try {
                java.lang.reflect.Field f = l.getClass().getDeclaredField("mMethodName");
                f.setAccessible(true);
                if (handler.equals(f.get(l))) {
                    return v.performClick();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickIn(((ViewGroup) v).getChildAt(i), handler)) {
                    return true;
                }
            }
        }
        // Reached only when neither this view nor any descendant declares the handler.
        return false;
    }
}
