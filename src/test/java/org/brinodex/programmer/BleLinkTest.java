/*
 * Tests the app's Bluetooth LE link end to end under Robolectric, against a BleReceiver that wraps
 * a receiver.Receiver. Every test calls start first, and most then call connect, which scans from
 * the dashboard's Bluetooth button, taps the single row, waits for the connected state and runs
 * the main looper past the discovery timer. Host.until runs the main looper while BleReceiver
 * sends its notifications from its own thread, so checks on the receiver or the model wait there
 * rather than asserting at once. After each test, stop disconnects any live link, waits for the
 * disconnected state and shuts down BleReceiver's thread.
 */
package org.brinodex.programmer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.activities.FailSafeActivity;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.MainDashboardActivity;
import org.brinodex.programmer.activities.SyncActivity;
import org.brinodex.programmer.communication.bluetooth.FSKCommunication_BLUETOOTH;
import org.brinodex.programmer.communication.bluetooth.ble_adapter.ListDevicesFragmentDialog;
import org.brinodex.programmer.models.Model;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import receiver.Receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    /**
     * The four fields are set by start and read by the helpers and by stop.
     */
    private ActivityController<MainActivity> launcher;
    private ActivityController<MainDashboardActivity> dash;
    private AS3XManager app;
    private BleReceiver ble;

    /** The receiver advertises while the app starts on its dashboard. */
    private void start(Receiver rx) throws Exception {
        launcher = Host.startMain();
        // The BleReceiver is built after startMain has enabled the default adapter, whose LE
        // scanner it registers its scan result with, and before the dashboard tab opens.
        ble = new BleReceiver(rx);
        dash = Host.openTab(launcher.get());
        app = (AS3XManager) launcher.get().getApplication();
    }

    private ListDevicesFragmentDialog scan() {
        dash.get().findViewById(R.id.bleiconbutton).performClick();
        // Idling runs the posted fragment transaction; without it the lookup below would return
        // null.
        Host.idle();
        return (ListDevicesFragmentDialog) dash.get().getSupportFragmentManager()
                .findFragmentByTag("ListDevicesFragmentDialog");
    }

    /** Taps the receiver's row, then lets the link's 2 s discovery timer run. */
    private void connect() throws Exception {
        ListView list = scan().getView().findViewById(R.id.devices_listview);
        // Row 0 is the only advertised device, as find shows.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Host.until(() -> FSKCommunication_BLUETOOTH.mConnectionState == FSKCommunication_BLUETOOTH.STATE_CONNECTED));
        // 2200 ms covers the link's 2 s discovery timer with a 200 ms margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
    }

    /** Comm threads looping on a link. */
    private static Set<Thread> loops() {
        Set<Thread> loops = new HashSet<>();
        // A thread is added once even when several of its frames match, and the endsWith test
        // leaves out FSKCommunication_BLUETOOTH frames.
        Thread.getAllStackTraces().forEach((t, st) -> {
            for (StackTraceElement e : st) {
                if (e.getClassName().endsWith("FSKCommunication") && e.getMethodName().equals("run")) {
                    loops.add(t);
                }
            }
        });
        return loops;
    }

    private Model model() {
        return app.modelCache.getCurrentModel();
    }

    private int icon() {
        // Returns the resource id the drawable was built from, so it can be compared with the
        // R.drawable ids.
        return shadowOf(((ImageButton) dash.get().findViewById(R.id.bleiconbutton)).getDrawable()).getCreatedFromResId();
    }

    @After
    public void stop() throws Exception {
        // A link exists only if connect ran; the result of until is not checked, so a link that
        // never drops still lets teardown go on.
        if (app != null && app.messageGenerator.communicationLink != null) {
            app.disconnect();
            Host.until(() -> FSKCommunication_BLUETOOTH.mConnectionState == FSKCommunication_BLUETOOTH.STATE_DISCONNECTED);
        }
        if (ble != null) {
            ble.stop();
        }
    }

    @Test
    public void find() throws Exception {
        start(new Receiver());
        ListDevicesFragmentDialog dialog = scan();
        ListView list = dialog.getView().findViewById(R.id.devices_listview);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Horizon BLE", Host.text(row, R.id.ble_name_textview));
        assertEquals(BleReceiver.ADDRESS, Host.text(row, R.id.ble_mac_textview));
        assertEquals("CONNECT", Host.text(dialog.getView(), R.id.label_conneted_textview));
        // After a refresh the adapter is expected to be empty.
        dialog.refershBleList();
        assertEquals(0, dialog.listDevicesAdapter.getCount());
    }

    @Test
    public void connectFindsTheServiceAndDiscoversTheReceiver() throws Exception {
        start(new Receiver());
        // The product code is set before connect so that discovery reads 0xDB into the model.
        ble.rx.productCode = 0xDB;
        connect();
        assertEquals(R.drawable.bluetooth_icon_3, icon());
        assertNull(dash.get().getSupportFragmentManager().findFragmentByTag("ListDevicesFragmentDialog"));
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsSync));
        assertEquals(255, model().connectedReceiverVersion);
        assertEquals(0xDB, model().ProductCode);
        assertEquals(9, model().numberOfChannels);
    }

    /** A write the radio fails ends that send; the frame goes again after the reply wait and the receiver is found. */
    @Test
    public void aFailedWriteEndsTheSendAndTheFrameIsSentAgain() throws Exception {
        start(new Receiver());
        ble.failOnce = 0x01;
        connect();
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsConnected));
        // failOnce back at 0 shows the failing write actually took place before the receiver was
        // found.
        assertEquals(0, ble.failOnce);
    }

    @Test
    public void checkFindsTheBlockThatDiffersAndReadReadsIt() throws Exception {
        start(UsbLinkTest.rateGain77());
        connect();
        ActivityController<SyncActivity> sync = UsbLinkTest.syncScreen(app, dash, launcher);
        // Exactly one sync block differs between this receiver and the model; after the read the
        // model holds 77 at rateGain[0][0].
        assertEquals(1, app.messageGenerator.addressToSync.size());
        sync.get().findViewById(R.id.sync_transfer_from).performClick();
        assertTrue(Host.until(() -> sync.get().isFinishing()));
        assertArrayEquals(ble.rx.regs, model().registerStruct.regs.getAsByte());
        assertEquals(77, model().registerStruct.regs.legacy.rateGain[0][0]);
    }

    @Test
    public void writeAndALiveEditReachTheReceiverAndItsFlash() throws Exception {
        start(UsbLinkTest.rateGain77());
        connect();
        ActivityController<SyncActivity> sync = UsbLinkTest.syncScreen(app, dash, launcher);
        // A copy is taken before the write so that the later live edit can be told apart from the
        // written image.
        byte[] image = model().registerStruct.regs.getAsByte().clone();
        sync.get().findViewById(R.id.sync_transfer_to).performClick();
        assertTrue(Host.until(() -> Arrays.equals(image, ble.rx.flash)));
        assertTrue(Host.until(() -> sync.get().isFinishing()));
        sync.pause();
        ActivityController<FailSafeActivity> fs = Robolectric.buildActivity(FailSafeActivity.class).setup();
        // Tapping the view tagged 0 makes a live edit; the wait below holds once the receiver's
        // registers have left the image and match the model's bytes.
        fs.get().getWindow().getDecorView().findViewWithTag(0).performClick();
        assertTrue(Host.until(() -> !Arrays.equals(image, ble.rx.regs)
                && Arrays.equals(model().registerStruct.regs.asByte, ble.rx.regs)));
        fs.pause();
        // After the fail-safe screen pauses, the test expects flash to catch up with the registers
        // and shouldSaveFlash to clear.
        assertTrue(Host.until(() -> Arrays.equals(ble.rx.regs, ble.rx.flash) && !app.messageGenerator.shouldSaveFlash));
    }

    @Test
    public void disconnectRestoresTheIconsAndStopsTheLink() throws Exception {
        start(new Receiver());
        connect();
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsSync));
        TextView label = scan().getView().findViewById(R.id.label_conneted_textview);
        assertEquals("DISCONNECT", label.getText().toString());
        label.performClick();
        Host.idle();
        assertEquals("CONNECT", label.getText().toString());
        assertEquals(R.drawable.bluetooth_icon_1, icon());
        assertEquals(R.drawable.sync_disconnected, shadowOf(app.syncButton.getBackground()).getCreatedFromResId());
        assertFalse(app.messageGenerator.receiverIsConnected);
        assertTrue(Host.until(() -> !app.messageGenerator.communicationLink.fskHandlerRunning));
    }

    @Test
    public void aReceiverOutOfProgrammingModeTimesOutAndIsFoundAfterAPowerCycle() throws Exception {
        // Threads already looping before this test starts are recorded so that only loops this
        // test started are counted.
        Set<Thread> others = loops();
        start(new Receiver());
        ble.answering = false;
        connect();
        // Another 2000 ms of looper time lets the unanswered frame's reply wait run out and the
        // alert appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Receiver Communication Down", shadowOf(d).getTitle().toString());
        assertEquals("Please power cycle the receiver.", shadowOf(d).getMessage().toString());
        // The short sleep lets the comm threads settle before counting; exactly one new loop is
        // expected while the alert is up.
        Thread.sleep(100);
        Set<Thread> loops = loops();
        loops.removeAll(others);
        assertEquals(1, loops.size());
        // Answering again stands for the power cycle; the positive button then finishes the
        // dashboard.
        ble.answering = true;
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsConnected));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(dash.get().isFinishing());
    }
}
