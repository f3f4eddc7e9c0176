/*
 * Tests the app's USB link end to end. Each test puts a Receiver into D2xxManager's static field,
 * starts MainActivity with its dashboard tab and broadcasts a USB attach. It then waits, through
 * Host.until, for the application's messageGenerator, its model cache or the sync button icon to
 * reach the expected state. Screens that the link asks for, such as SyncActivity or the model
 * selector, are built by hand over the paused tabs, and their results are fed back. The @After
 * hook broadcasts a detach whenever a link exists.
 */
package org.brinodex.programmer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.activities.AboutActivity;
import org.brinodex.programmer.activities.FailSafeActivity;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.MainDashboardActivity;
import org.brinodex.programmer.activities.ShowModelSelector;
import org.brinodex.programmer.activities.SyncActivity;
import org.brinodex.programmer.communication.usb.FSKCommunication_USB;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import receiver.Receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receiver over the USB cable: the stand-in receiver in stubs/ behind the FTDI stand-in, attached while MainActivity runs. */
@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
    /**
     * Set by start; detach only reads launcher once app is set, so a test that never calls start
     * skips the teardown.
     */
    private ActivityController<MainActivity> launcher;
    private ActivityController<MainDashboardActivity> dash;
    private AS3XManager app;
    private Receiver rx;

    /** MainActivity with its Dashboard tab, the cable wired to r. */
    private void start(Receiver r) throws Exception {
        // D2xxManager.receiver is static and outlives each test, so it is overwritten before the
        // launcher starts. rx keeps the same object, so tests can read its regs and flash
        // afterwards.
        rx = D2xxManager.receiver = r;
        launcher = Host.startMain();
        dash = Host.openTab(launcher.get());
        app = (AS3XManager) launcher.get().getApplication();
    }

    /** The cable plugged in, as Android announces it. */
    private void attach() {
        // The intent carries no device extra; Host.idle then lets the app's attach handling run
        // before the caller goes on.
        launcher.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        Host.idle();
    }

    private void attach(Receiver r) throws Exception {
        start(r);
        attach();
    }

    private static Receiver version254() {
        Receiver r = new Receiver();
        // 0xFE is 254, one below the 255 the default model reports.
        r.version = 0xFE;
        return r;
    }

    /** A receiver of version 254 while the current model is of 255 and the store also holds a 254 model. */
    private void version254AndA254Model() throws Exception {
        start(version254());
        // Adds Night as a second model; selectFromExisting later picks spinner position 1 and
        // expects this name.
        app.modelCache.addModel("Night", 2, 0xFE);
        // Index 0 is made current again, so the current model keeps version 255 and the attach
        // below meets a mismatch. Because the store now holds a 254 model, the dialog also offers
        // selection.
        app.modelCache.setCurrentModelIndex(0);
        app.modelCache.setCurrentModel();
        attach();
    }

    /** A receiver whose image differs from the default model's at rate gain FM1/roll (block 0). */
    static Receiver rateGain77() {
        // synchronizeValuesToAsByte must run after the field change so that the byte image passed
        // to Receiver carries 77; without it the receiver would match the default model.
        Structs s = new Structs(null, null);
        s.regs.legacy.rateGain[0][0] = 77;
        s.regs.synchronizeValuesToAsByte();
        return new Receiver(s.regs.asByte);
    }


    private Model model() {
        return app.modelCache.getCurrentModel();
    }

    private int syncIcon() {
        // Compares drawables by the resource id they were created from, such as R.drawable.sync_1
        // or R.drawable.sync_disconnected.
        return shadowOf(app.syncButton.getBackground()).getCreatedFromResId();
    }

    /** Waits for the sync screen that the check asks for and opens it over the paused tabs. */
    static ActivityController<SyncActivity> syncScreen(AS3XManager app, ActivityController<?> dash,
            ActivityController<?> launcher) throws Exception {
        // The sync screen is started from the application context, so the intent is looked for on
        // the application's shadow.
        assertTrue(Host.until(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SyncActivity.class.getName(), intent.getComponent().getClassName());
        // The tabs are paused first, as Android would do when another activity comes to the front;
        // the SyncActivity is then built from the same intent, so its extras reach it.
        dash.pause();
        launcher.pause();
        return Robolectric.buildActivity(SyncActivity.class, intent).setup();
    }

    private AlertDialog mismatchDialog() throws Exception {
        // The title check ties the dialog to the version mismatch, not to any other alert.
        assertTrue(Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getTitle().toString().endsWith("SAFE"));
        return d;
    }

    @After
    public void detach() throws Exception {
        // app is null if start never ran, and communicationLink is null if no cable was ever
        // opened; in both cases there is nothing to detach.
        if (app != null && app.messageGenerator.communicationLink != null) {
            launcher.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
            Host.idle();
        }
    }

    @Test
    public void attachConnectsAndFindsTheReceiverInSync() throws Exception {
        Receiver r = new Receiver();
        // Only the product code is set, so the other values asserted below are those the receiver
        // reports by default.
        r.productCode = 0xDB;
        attach(r);
        assertEquals("Spektrum USB Cable Attached", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsSync));
        assertEquals(255, model().connectedReceiverVersion);
        assertEquals(0xDB, model().ProductCode);
        assertEquals(9, model().numberOfChannels);
        assertTrue(Host.until(() -> !app.syncAnimating));
        assertEquals(R.drawable.sync_1, syncIcon());
        // Because the receiver is in sync, no dialog is shown and no sync screen is started.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void checkReadsTheEightBlockCrcsAndOpensTheSyncScreenForTheBlocksThatDiffer() throws Exception {
        Receiver r = rateGain77();
        // Bumping one byte far from the rate gain puts a second block out of step. That is why two
        // ranges are expected in addressToSync, while the empty crcRequestList shows every CRC
        // request was answered.
        r.regs[1300]++;
        attach(r);
        syncScreen(app, dash, launcher);
        assertTrue(ShadowToast.showedToast("Receiver Out of Sync"));
        // A dialog was shown during the check but is dismissed once the sync screen is asked for.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(app.messageGenerator.receiverIsSync);
        assertEquals(2, app.messageGenerator.addressToSync.size());
        assertTrue(app.messageGenerator.crcRequestList.isEmpty());
    }

    @Test
    public void transferFromReceiverReadsTheBlockSavesTheModelAndTheDashboardShowsIt() throws Exception {
        attach(rateGain77());
        ActivityController<SyncActivity> sync = syncScreen(app, dash, launcher);
        Model before = model();
        sync.get().findViewById(R.id.sync_transfer_from).performClick();
        // Both conditions are needed: the screen finishing and the sync animation stopping.
        assertTrue(Host.until(() -> sync.get().isFinishing() && !app.syncAnimating));
        assertNotSame("READ_COMPLETE reloads the dashboard's model from its file", before, model());
        // The current model and the cached copy at the current index must both hold the receiver's
        // bytes. One is read through getAsByte, the other through the asByte field.
        assertArrayEquals(rx.regs, model().registerStruct.regs.getAsByte());
        assertArrayEquals(rx.regs, app.modelCache.getModelAtIndex(app.modelCache.currentModelIndex).registerStruct.regs.asByte);
        // The sync screen is paused and the tabs are resumed, so the dashboard redraws from the
        // reloaded model. The view tagged "100" then shows the 77 read from the receiver as "77%".
        sync.pause();
        launcher.resume();
        dash.resume();
        Host.idle();
        assertEquals("77%", ((TextView) dash.get().getWindow().getDecorView().findViewWithTag("100")).getText().toString());
    }

    /** A transfer asked for after the cable is pulled returns at once and keeps the ranges for the next link. */
    @Test
    public void aTransferAfterADetachReturnsAndKeepsTheRanges() throws Exception {
        attach(rateGain77());
        syncScreen(app, dash, launcher);
        // The link is detached while the sync screen still holds one pending range, since
        // rateGain77 differs in block 0 only.
        launcher.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        Host.idle();
        // The transfer runs on its own daemon thread, so a call that blocked would neither hang
        // the test nor keep the JVM alive; joining for up to two seconds then shows whether it
        // returned.
        Thread transfer = new Thread(() -> app.messageGenerator.syncAddressWithCommand(false));
        transfer.setDaemon(true);
        transfer.start();
        transfer.join(2000);
        assertFalse(transfer.isAlive());
        assertEquals(1, app.messageGenerator.addressToSync.size());
    }

    @Test
    public void transferToReceiverWritesTheModelAndSavesTheFlash() throws Exception {
        attach(rateGain77());
        ActivityController<SyncActivity> sync = syncScreen(app, dash, launcher);
        // The image is cloned before the click so that later writes into the model's array cannot
        // change the expected bytes.
        byte[] image = model().registerStruct.regs.getAsByte().clone();
        sync.get().findViewById(R.id.sync_transfer_to).performClick();
        // Waiting for the flash comes first; once it matches, the registers are expected to match
        // too, and the screen to finish.
        assertTrue(Host.until(() -> Arrays.equals(image, rx.flash)));
        assertArrayEquals(image, rx.regs);
        assertTrue(Host.until(() -> sync.get().isFinishing()));
    }

    @Test
    public void aFailSafeSwitchReachesTheReceiverAndItsFlash() throws Exception {
        attach(new Receiver());
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsSync));
        dash.pause();
        launcher.pause();
        ActivityController<FailSafeActivity> fs = Robolectric.buildActivity(FailSafeActivity.class).setup();
        // Clicking the switch tagged 0 flips the low bit of this byte; for example, 0 becomes 1.
        // Both sides of the comparison are promoted to int, so a negative byte compares correctly.
        byte before = rx.regs[1284];
        fs.get().getWindow().getDecorView().findViewWithTag(0).performClick();
        assertTrue(Host.until(() -> rx.regs[1284] == (before ^ 1)));
        // Pausing the fail-safe screen is what leads to the flash save. The test waits for both
        // the flash byte and shouldSaveFlash to be cleared, then checks that the model's copy
        // holds the same value.
        fs.pause();
        assertTrue(Host.until(() -> rx.flash[1284] == (before ^ 1) && !app.messageGenerator.shouldSaveFlash));
        assertEquals(before ^ 1, model().registerStruct.regs.asByte[1284]);
    }

    @Test
    public void aboutAsksTheReceiverForItsSerialNumberAndIdentity() throws Exception {
        Receiver r = new Receiver();
        // Only the first seven serial bytes are set, so the label is matched with startsWith.
        // identity[3] is what the about screen shows as "42".
        System.arraycopy("RX-0042".getBytes(), 0, r.serial, 0, 7);
        r.identity[3] = 42;
        attach(r);
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsSync));
        dash.pause();
        launcher.pause();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView serial = about.findViewById(R.id.travel_activity_servo_name);
        TextView fw = about.findViewById(R.id.about_version);
        assertTrue(Host.until(() -> serial.getText().toString().startsWith("RX-0042") && fw.getText().toString().equals("42")));
        assertFalse(app.messageGenerator.isSerial);
    }

    @Test
    public void aReceiverOfTheOtherVersionOffersCreateSelectOrCancelAndCancelDisconnects() throws Exception {
        version254AndA254Model();
        AlertDialog d = mismatchDialog();
        assertEquals("Select From Existing Models", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Create New Model in App", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The neutral button cancels. The link then reports disconnected, the model keeps version
        // 255, and the FSK handler stops on its own thread, hence the wait.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertFalse(app.messageGenerator.receiverIsConnected);
        assertEquals(255, model().connectedReceiverVersion);
        assertEquals(R.drawable.sync_disconnected, syncIcon());
        assertTrue(Host.until(() -> !app.messageGenerator.communicationLink.fskHandlerRunning));
    }

    @Test
    public void createNewModelMakesAModelOfTheReceiversVersionAndResyncs() throws Exception {
        // With no 254 model in the store, selection makes no sense: the positive button becomes
        // Create and the negative one is hidden.
        attach(version254());
        AlertDialog d = mismatchDialog();
        assertEquals("Create New Model in App", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The new model takes the receiver's version, 0xFE, and the next free default name.
        assertEquals("New Model 2", model().name);
        assertEquals(0xFE, model().parameterVersion);
        // Advances the main looper clock by 1.5 seconds so that delayed posts from the resync run
        // before modelIdentified is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(app.messageGenerator.modelIdentified);
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsConnected && model().connectedReceiverVersion == 0xFE));
    }

    @Test
    public void selectFromExistingMakesThePickedModelCurrentAndResyncs() throws Exception {
        version254AndA254Model();
        // Here the positive button is Select. The launcher starts the model selector for result,
        // and that request is taken off the queue next.
        mismatchDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult pick = shadowOf(launcher.get()).getNextStartedActivityForResult();
        dash.pause();
        launcher.pause();
        ActivityController<ShowModelSelector> sel = Robolectric.buildActivity(ShowModelSelector.class, pick.intent).setup();
        ((Spinner) sel.get().findViewById(R.id.modelSelector)).setSelection(1);
        Host.idle();
        sel.pause();
        // The selector's result code and intent are handed back to the launcher by hand, then the
        // launcher is resumed so the picked model becomes current.
        shadowOf(launcher.get()).receiveResult(pick.intent, shadowOf(sel.get()).getResultCode(),
                shadowOf(sel.get()).getResultIntent());
        launcher.resume();
        assertEquals("Night", model().name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(app.messageGenerator.modelIdentified);
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsConnected && model().connectedReceiverVersion == 0xFE));
    }

    @Test
    public void aCorruptedReplyAndANackAreResent() throws Exception {
        // The counter lives in an array because the anonymous class can only capture effectively
        // final locals.
        int[] discoveries = new int[1];
        attach(new Receiver() {
            @Override
            public byte[] answer(byte[] frame) {
                byte[] reply = super.answer(frame);
                // Frames starting with 0x01 are counted. The first reply has one bit of byte 2
                // flipped, the second is swapped for another frame with no payload, and the third
                // passes unchanged. Sync is therefore reached after exactly three discoveries.
                if (frame[0] == 0x01 && ++discoveries[0] == 1) {
                    reply[2] ^= 1;
                } else if (frame[0] == 0x01 && discoveries[0] == 2) {
                    reply = frame(0x80, new byte[0]);
                }
                return reply;
            }
        });
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsSync));
        assertEquals(3, discoveries[0]);
    }

    /** The receiver answers the first discovery only, once the main thread has stopped running its queue: the
     *  link connects only if that reply is still parsed after more than one cable poll. */
    @Test
    public void aReplyReadWhileTheMainThreadIsBusyIsNotLost() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        int[] discoveries = new int[1];
        start(new Receiver() {
            @Override
            public byte[] answer(byte[] frame) {
                // Only the first 0x01 frame gets a reply; later ones return null and get none.
                if (frame[0] == 0x01 && ++discoveries[0] > 1) {
                    return null;
                }
                try {
                    // The reply is held back until the test releases the latch, after the first
                    // discovery has been seen.
                    busy.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.answer(frame);
            }
        });
        attach();
        assertTrue(Host.until(() -> discoveries[0] == 1));
        busy.countDown();
        // The 300 ms pause lets more than one cable poll pass before the app is asked to be
        // connected.
        Thread.sleep(300);
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsConnected));
    }

    @Test
    public void detachStopsTheLinkAndItsCableReaderAndAReattachConnectsAgain() throws Exception {
        attach(new Receiver());
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsSync && !app.syncAnimating));
        // The reader thread is kept from before the detach; after it, that thread must end and the
        // handler must stop.
        FSKCommunication_USB link = (FSKCommunication_USB) app.messageGenerator.communicationLink;
        Thread reader = link.read_thread;
        launcher.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        Host.idle();
        assertEquals("Spektrum USB Cable Detached", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.sync_disconnected, syncIcon());
        assertFalse(app.messageGenerator.receiverIsConnected);
        assertTrue(Host.until(() -> !link.fskHandlerRunning && !reader.isAlive()));
        attach();
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsConnected));
        // A reattach on the same link object starts a new reader thread.
        assertNotSame(reader, link.read_thread);
        assertTrue(((Thread) link.read_thread).isAlive());
    }
}
