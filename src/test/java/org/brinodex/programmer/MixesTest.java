/*
 * Drives the mix list and the single-mix screen under Robolectric as a user would, then checks the
 * current model's registers. openList boots the app, opens and pauses the dashboard tab, lets the
 * caller change the model, switches to tab 1, taps MIXES and builds the list screen from the
 * intent that tap started. addMix and back move between the list and the mix screen: next builds
 * each screen from the activity the previous one started, and back restarts the list. Every
 * register read goes through model(), which first waits for SerialMessageHandler's storing threads
 * to end.
 */
package org.brinodex.programmer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.activities.IndividualMixActivity;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.MainMixScreenActivity;
import org.brinodex.programmer.communication.SerialMessageHandler;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.function.Consumer;

import static org.brinodex.programmer.Host.click;
import static org.brinodex.programmer.Host.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MixesTest {
    private ActivityController<MainMixScreenActivity> list;
    private ActivityController<IndividualMixActivity> mix;

    /** The current model once the threads synchronizeStructs starts have stored the registers in it. */
    private static Model model() throws InterruptedException {
        // Nested and anonymous classes of SerialMessageHandler carry this "$" prefix, so any
        // thread with such a frame counts as still storing.
        String store = SerialMessageHandler.class.getName() + "$";
        // Waits at most 300 × 10 ms = 3 s, then reads the model anyway.
        for (int i = 0; i < 300 && Thread.getAllStackTraces().values().stream()
                .anyMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith(store))); i++) {
            Thread.sleep(10);
        }
        return ((AS3XManager) RuntimeEnvironment.getApplication()).modelCache.getCurrentModel();
    }

    private static Structs.FP_REGS regs() throws InterruptedException {
        return model().registerStruct.regs;
    }

    /** Boots the app on the dashboard, then Settings > MIXES as the user taps it; tab and launcher pause. */
    private void openList() throws Exception {
        // The no-op consumer leaves the model as the app set it up.
        openList(m -> { });
    }

    /** As openList, with the current model changed first (as NameAndPicture or a receiver read sets it). */
    private void openList(Consumer<Model> given) throws Exception {
        ActivityController<MainActivity> launcher = Host.startMain();
        Host.openTab(launcher.get()).pause();
        // given runs on the current model only after the dashboard tab has opened and paused and
        // any storing threads have ended.
        given.accept(model());
        // Tab 1 is Settings, whose MIXES label click finds by exact text.
        launcher.get().getTabHost().setCurrentTab(1);
        ActivityController<Activity> settings = Host.openTab(launcher.get());
        click(settings.get(), "MIXES");
        settings.pause();
        launcher.pause();
        // The list screen is built from the intent that tapping MIXES started, after settings and
        // the launcher have paused.
        list = next(settings.get(), MainMixScreenActivity.class);
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        // setup takes the screen through create, start and resume; idling then runs whatever those
        // steps posted.
        ActivityController<T> c = Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup();
        Host.idle();
        return c;
    }

    private ViewGroup rows() {
        return list.get().findViewById(R.id.main_mixes_frame);
    }

    private String label(int row, int child) {
        // Child 0 holds the mix name and child 1 the "master > slave" text; child 2 is the delete
        // control used in the tests.
        return ((TextView) ((ViewGroup) rows().getChildAt(row)).getChildAt(child)).getText().toString();
    }

    /** Taps "Add new mix" (the last row's icon) and opens the mix it starts. */
    private IndividualMixActivity addMix() {
        ((ViewGroup) rows().getChildAt(rows().getChildCount() - 1)).getChildAt(1).performClick();
        // The list pauses before the mix screen is built, as it would when another activity comes
        // to the front.
        list.pause();
        mix = next(list.get(), IndividualMixActivity.class);
        return mix.get();
    }

    /** Back from the mix screen to the list. */
    private void back() throws InterruptedException {
        mix.pause();
        // Waiting here makes sure the mix screen's stored registers are in the model before the
        // list restarts and shows its rows.
        model();
        list.restart().resume();
        Host.idle();
    }

    private static void pick(Activity a, int spinner, int row) {
        ((Spinner) a.findViewById(spinner)).setSelection(row);
        // Idling runs the selection callback posted on the main looper, which writes the
        // registers.
        Host.idle();
    }

    @Test
    public void mixListShowsAMixAndRemovesIt() throws Exception {
        openList();
        // A fresh model shows only the "Add New Mix" row.
        assertEquals(1, rows().getChildCount());
        IndividualMixActivity m = addMix();
        Intent started = m.getIntent();
        // The first new mix goes to surface 3 with mix index 0; the same extras come back when its
        // row is tapped.
        assertEquals("3", started.getStringExtra("selectedSurface"));
        assertEquals("0", started.getStringExtra("selectedMixIndex"));
        pick(m, R.id.individual_mix_masterspiner, 1);
        pick(m, R.id.individual_mix_slavespinner, 1);
        back();
        assertEquals("MIX 1", label(0, 0));
        // Master row 1 with slave row 1 is labelled "ROLL > GEAR".
        assertEquals("ROLL > GEAR", label(0, 1));
        assertEquals("Add New Mix", label(1, 0));

        rows().getChildAt(0).performClick();
        Intent tapped = shadowOf(list.get()).getNextStartedActivity();
        assertEquals("3", tapped.getStringExtra("selectedSurface"));
        assertEquals("0", tapped.getStringExtra("selectedMixIndex"));

        View delete = ((ViewGroup) rows().getChildAt(0)).getChildAt(2);
        delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(2, rows().getChildCount());
        delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Structs.FP_REGS r = regs();
        // Removing the mix clears master and slave and sets surface 3 back to associatedMix 7 and
        // associatedAxis 28, and a new mix again takes surface 3.
        assertEquals(0, r.mixes[0].mixMaster.mixMaster);
        assertEquals(0, r.mixes[0].mixSlave);
        assertEquals(7, r.surface[3].associatedMix);
        assertEquals(28, r.surface[3].associatedAxis);
        assertEquals(1, rows().getChildCount());
        assertEquals("3", addMix().getIntent().getStringExtra("selectedSurface"));
    }

    @Test
    public void mixScreenWritesEveryControlToTheRegisters() throws Exception {
        openList();
        IndividualMixActivity m = addMix();
        pick(m, R.id.individual_mix_masterspiner, 3);
        pick(m, R.id.individual_mix_slavespinner, 2);
        Spinner port = m.findViewById(R.id.individual_mix_output_spinner);
        assertEquals(View.VISIBLE, port.getVisibility());
        // With slave row 2 the output spinner appears, and its first entry is PORT 5, register
        // index 4.
        assertEquals("PORT 5", port.getItemAtPosition(0));
        pick(m, R.id.individual_mix_output_spinner, 0);
        pick(m, R.id.individual_mix_switch_spinner, 2);
        FrameLayout positions = m.findViewById(R.id.individual_mix_switch_position_frame);
        assertEquals(View.VISIBLE, positions.getVisibility());
        // Tags 400, 401 and 402 stand for bits 1, 2 and 4: 400 on, 402 on, then 400 off leaves
        // activePositions at 4.
        positions.findViewWithTag("400").performClick();
        positions.findViewWithTag("402").performClick();
        positions.findViewWithTag("400").performClick();
        ((FrameLayout) m.findViewById(R.id.individual_mix_trim_switch)).getChildAt(0).performClick();

        EditText pos = m.findViewById(R.id.individual_mix_pos_rate);
        pos.requestFocus();
        // Typing 150 stores 100 and shows "100%", and -150 stores -100, so rates are clamped to
        // ±100.
        pos.setText("150");
        pos.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText neg = m.findViewById(R.id.individual_mix_neg_rate);
        neg.requestFocus();
        neg.setText("-150");
        neg.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText offset = m.findViewById(R.id.individual_mix_offset);
        offset.requestFocus();
        offset.setText("20");
        // The offset is confirmed with the Enter key rather than an editor action; 20 is stored as
        // typed.
        offset.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        EditText name = m.findViewById(R.id.individual_mix_name_edit);
        name.requestFocus();
        name.setText("Flap");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle();

        Structs.FP_REGS r = regs();
        assertEquals(0x12, r.mixes[0].mixMaster.mixMaster);
        assertEquals(2, r.mixes[0].mixSlave);
        assertEquals(0, r.surface[3].associatedMix);
        assertEquals(0x63, r.servo.outputSurface2servo[4]);
        assertEquals(1, r.mixes[0].conditionID);
        assertEquals(4, r.mixes[0].activePositions);
        assertEquals(1, r.mixes[0].mixMaster.trimEnabled);
        assertEquals(100, r.mixes[0].mixPosRate);
        assertEquals(-100, r.mixes[0].mixNegRate);
        assertEquals(20, r.mixes[0].offset);
        assertEquals("Flap", model().mixNames.get(0));
        assertEquals("100%", text(m, R.id.individual_mix_pos_rate));
        assertEquals("-100%", text(m, R.id.individual_mix_neg_rate));
        assertEquals("20%", text(m, R.id.individual_mix_offset));
        assertEquals("Flap", text(m, R.id.individual_mix_name_edit));
        back();
        assertEquals("Flap", label(0, 0));
        // Master row 3 with slave row 2 reads "YAW > AUX 1" and is stored as mixMaster 0x12 and
        // mixSlave 2.
        assertEquals("YAW > AUX 1", label(0, 1));
    }

    @Test
    public void portsOfferedAreTheFreeOnesAndThisSurfaces() throws Exception {
        // Port 6, register index 5, is marked 0xFF before the list opens; index 4 holds 1 until a
        // port is picked.
        openList(m -> m.registerStruct.regs.servo.outputSurface2servo[5] = (byte) 0xFF);
        IndividualMixActivity m = addMix();
        assertEquals(1, regs().servo.outputSurface2servo[4]);
        pick(m, R.id.individual_mix_slavespinner, 1);
        Spinner port = m.findViewById(R.id.individual_mix_output_spinner);
        // Three ports are offered, with PORT 6 second; choosing PORT 6 and then PORT 5 moves the
        // 0x63 from index 5 to index 4 and puts 2 back at index 5.
        assertEquals(3, port.getCount());
        assertEquals("PORT 6", port.getItemAtPosition(1));
        pick(m, R.id.individual_mix_output_spinner, 1);
        assertEquals(0x63, regs().servo.outputSurface2servo[5]);
        pick(m, R.id.individual_mix_output_spinner, 0);
        assertEquals(0x63, regs().servo.outputSurface2servo[4]);
        assertEquals(2, regs().servo.outputSurface2servo[5]);
        back();
        IndividualMixActivity other = addMix();
        // With surface 3 taken, the second mix gets surface 4, and PORT 5 drops out of its list,
        // leaving two ports with PORT 6 first.
        assertEquals("4", other.getIntent().getStringExtra("selectedSurface"));
        pick(other, R.id.individual_mix_slavespinner, 2);
        port = other.findViewById(R.id.individual_mix_output_spinner);
        assertEquals(2, port.getCount());
        assertEquals("PORT 6", port.getItemAtPosition(0));
        pick(other, R.id.individual_mix_output_spinner, 0);
        assertEquals(0x63, regs().servo.outputSurface2servo[4]);
        assertEquals(0x64, regs().servo.outputSurface2servo[5]);
    }

    @Test
    public void slaveAndSwitchRowsMapToTheOfferedChannels() throws Exception {
        openList(m -> {
            // Twenty transmitter channels make master row 19 "AUX 15", so row 14 is AUX 10, as the
            // final label shows.
            m.numberOfChannelsTransmitter = 20;
            m.registerStruct.regs.system.channel2slot[4] = (byte) 0xFF;
        });
        IndividualMixActivity m = addMix();
        Spinner master = m.findViewById(R.id.individual_mix_masterspiner);
        assertEquals("AUX 15", master.getItemAtPosition(19));
        pick(m, R.id.individual_mix_masterspiner, 14);
        Spinner slave = m.findViewById(R.id.individual_mix_slavespinner);
        pick(m, R.id.individual_mix_slavespinner, 6);
        assertEquals("PITCH", slave.getSelectedItem());
        // Slave row 6 is PITCH, stored as 0x11; it leaves surface 1's associatedMix at 0 and hides
        // the output spinner.
        assertEquals(0x11, regs().mixes[0].mixSlave);
        assertEquals(0, regs().surface[1].associatedMix);
        assertEquals(View.INVISIBLE, m.findViewById(R.id.individual_mix_output_spinner).getVisibility());
        Spinner sw = m.findViewById(R.id.individual_mix_switch_spinner);
        pick(m, R.id.individual_mix_switch_spinner, 2);
        assertEquals("AUX 1", sw.getSelectedItem());
        assertEquals(2, regs().mixes[0].conditionID);
        FrameLayout positions = m.findViewById(R.id.individual_mix_switch_position_frame);
        positions.findViewWithTag("401").performClick();
        assertEquals(2, regs().mixes[0].activePositions);
        pick(m, R.id.individual_mix_switch_spinner, 1);
        // Switch row 1 sets conditionID 0x1F and hides the position frame, and a tap on the hidden
        // 402 leaves activePositions at 2.
        assertEquals(0x1F, regs().mixes[0].conditionID);
        assertEquals(View.INVISIBLE, positions.getVisibility());
        positions.findViewWithTag("402").performClick();
        assertEquals(2, regs().mixes[0].activePositions);
        back();
        assertEquals("AUX 10 > PITCH", label(0, 1));
    }

    @Test
    public void mixScreenOpensWithFourTransmitterChannels() throws Exception {
        openList(m -> m.numberOfChannelsTransmitter = 4);
        IndividualMixActivity m = addMix();
        pick(m, R.id.individual_mix_slavespinner, 1);
        assertEquals("ROLL", ((Spinner) m.findViewById(R.id.individual_mix_slavespinner)).getSelectedItem());
        // With four transmitter channels, slave row 1 is ROLL, stored as 0x10.
        assertEquals(0x10, regs().mixes[0].mixSlave);
    }

    /** A lone minus or too long a number keeps the rate; steps of a read this screen did not open change nothing. */
    @Test
    public void oddInputAndStrayReadingStepsLeaveTheMixAsItWas() throws Exception {
        openList();
        IndividualMixActivity m = addMix();
        EditText pos = m.findViewById(R.id.individual_mix_pos_rate);
        // "50" is stored; then a lone "-" and an eleven-digit number each leave the rate at 50.
        for (String typed : new String[] {"50", "-", "12345678901"}) {
            pos.requestFocus();
            pos.setText(typed);
            pos.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        assertEquals(50, regs().mixes[0].mixPosRate);
        AS3XManager app = (AS3XManager) RuntimeEnvironment.getApplication();
        // Messages 7 and 8 are sent once with the mix screen open and once after returning to the
        // list; the list must still end with "Add New Mix".
        app.messageGenerator.appMessageHandler.sendEmptyMessage(7);
        app.messageGenerator.appMessageHandler.sendEmptyMessage(8);
        Host.idle();
        back();
        app.messageGenerator.appMessageHandler.sendEmptyMessage(7);
        app.messageGenerator.appMessageHandler.sendEmptyMessage(8);
        Host.idle();
        assertEquals("Add New Mix", label(rows().getChildCount() - 1, 0));
    }

    @Test
    public void aMixOfAModelWithoutMixNamesIsRemoved() throws Exception {
        openList(m -> {
            // With no mix names and surface 3 pointing at mix 0, row 0 is that mix, and its delete
            // control is child 2.
            m.mixNames = null;
            m.registerStruct.regs.surface[3].associatedMix = 0;
        });
        ((ViewGroup) rows().getChildAt(0)).getChildAt(2).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(1, rows().getChildCount());
        // Confirming the delete leaves only the add row and gives surface 3 associatedMix 7, as in
        // the first test.
        assertEquals(7, regs().surface[3].associatedMix);
    }
}
