/*
 * Tests the audio-jack link against a receiver emulated in the test. Receiver holds registers,
 * flash and a serial; the AudioReceiver jack records each frame the app sends in heard, with the
 * start byte first, and can alter replies through spoil. plug starts the main screen and
 * broadcasts a headset with a microphone, which starts the link; Host.until waits for a condition.
 * After each test, unplug sends headset state 0, waits for the FSK handler to stop and closes the
 * jack.
 */
package org.brinodex.programmer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.widget.TextView;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.activities.AboutActivity;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.SyncActivity;
import org.brinodex.programmer.communication.audio.FSKCommunication_Audio;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import receiver.Receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortsAudioTrack.class)
public class AudioLinkTest {
    private final Receiver rx = new Receiver();
    /**
     * Snapshot taken before any test changes rx.regs. It tells whether the model or the receiver
     * ended up changed.
     */
    private final byte[] original = rx.regs.clone();
    private final AudioReceiver jack = new AudioReceiver(rx);
    private ActivityController<MainActivity> launcher;
    private ActivityController<Activity> tab;
    private AS3XManager app;

    private void plug() throws Exception {
        launcher = Host.startMain();
        tab = Host.openTab(launcher.get());
        app = (AS3XManager) launcher.get().getApplication();
        // State 1 means a headset is plugged in.
        headset(1);
    }

    private void headset(int state) {
        launcher.get().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state)
                .putExtra("microphone", 1));
        Host.idle();
    }

    private byte[] regs() {
        // The current model's registers as raw bytes, compared against rx.regs.
        return app.modelCache.getCurrentModel().registerStruct.regs.asByte;
    }

    private long heard(int start) {
        // Counts the frames the app sent whose first byte is start.
        return jack.heard.stream().filter(f -> f[0] == start).count();
    }

    /** Pauses the tabs as Android does before another screen opens over them. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        tab.pause();
        launcher.pause();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A receiver changed in one block: the CRC check asks for a sync and AS3XManager starts the sync screen. */
    private SyncActivity syncScreen() throws Exception {
        // One changed register makes the receiver differ from the model in a single block, which
        // the CRC check must find.
        rx.regs[1300]++;
        plug();
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda hand back the started intent it found.
        assertTrue(Host.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(SyncActivity.class.getName(), started[0].getComponent().getClassName());
        return open(SyncActivity.class, started[0]);
    }

    @After
    public void unplug() throws Exception {
        // app is set only when plug ran, so tests that never plugged skip the unplug wait.
        if (app != null) {
            headset(0);
            assertTrue(Host.until(() -> !app.messageGenerator.communicationLink.fskHandlerRunning));
        }
        jack.close();
    }

    @Test
    public void connect() throws Exception {
        // The product code is set before plugging, so the connect exchange reports it.
        rx.productCode = 0xDB;
        plug();
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsSync));
        // The first frame the app sends has start byte 0x01 and two 0xFF payload bytes.
        assertArrayEquals(Receiver.frame(0x01, new byte[] {-1, -1}), jack.heard.get(0));
        assertEquals(255, app.modelCache.getCurrentModel().connectedReceiverVersion);
        assertEquals(9, app.modelCache.getCurrentModel().numberOfChannels);
        assertEquals(R.drawable.sync_1, shadowOf(app.syncButton.getBackground()).getCreatedFromResId());
        // After connecting, the first audio track ends up released, which shows as
        // STATE_UNINITIALIZED.
        assertTrue(Host.until(() -> jack.tracks.get(0).getState() == AudioTrack.STATE_UNINITIALIZED));
    }

    @Test
    public void checkFindsTheChangedBlock() throws Exception {
        syncScreen();
        // The check asks for 8 blocks with start byte 0x0F and leaves the model's registers
        // untouched.
        assertEquals(8, heard(0x0F));
        assertFalse(app.messageGenerator.receiverIsSync);
        assertArrayEquals(original, regs());
    }

    @Test
    public void readIntoTheModel() throws Exception {
        SyncActivity sync = syncScreen();
        sync.findViewById(R.id.sync_transfer_from).performClick();
        assertTrue(Host.until(sync::isFinishing));
        // Reading takes 17 frames with start 0x0E, after which the model matches the receiver.
        assertEquals(17, heard(0x0E));
        assertArrayEquals(rx.regs, regs());
    }

    @Test
    public void writeWithTheFlashSave() throws Exception {
        SyncActivity sync = syncScreen();
        sync.findViewById(R.id.sync_transfer_to).performClick();
        // Waits both for the screen to close and for the flash save to finish.
        assertTrue(Host.until(() -> sync.isFinishing() && !app.messageGenerator.shouldSaveFlash));
        assertEquals(17, heard(0x03));
        assertEquals(0x07, jack.heard.get(jack.heard.size() - 1)[0]);
        // Writing pushes the model's unchanged registers, which undoes the incremented byte in
        // both regs and flash.
        assertArrayEquals(original, rx.regs);
        assertArrayEquals(original, rx.flash);
    }

    @Test
    public void unplugStopsTheLinkAndAReplugConnectsAgain() throws Exception {
        plug();
        // Waits until the link is synced and the recorder has stopped before unplugging, so the
        // unplug does not cut across the connect.
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsSync && ((FSKCommunication_Audio) app.messageGenerator
                .communicationLink).aR.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED));
        Host.idle();
        headset(0);
        assertTrue(Host.until(() -> !app.messageGenerator.communicationLink.fskHandlerRunning));
        assertFalse(app.messageGenerator.receiverIsConnected);
        assertEquals(R.drawable.sync_disconnected, shadowOf(app.syncButton.getBackground()).getCreatedFromResId());
        headset(1);
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsConnected));
        // Two 0x01 frames, one for each plug-in, show that the replug connected again.
        assertEquals(2, heard(0x01));
    }

    /** Only a headset with a microphone turns the music volume up; taking one out leaves it alone. */
    @Test
    public void unplugLeavesTheVolume() throws Exception {
        launcher = Host.startMain();
        Host.openTab(launcher.get());
        AudioManager audio = (AudioManager) launcher.get().getSystemService(Context.AUDIO_SERVICE);
        // Volume 3 is set and then a headset removal is sent; the volume must still be 3
        // afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        headset(0);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Replies with a bad checksum or an unknown start byte are asked for again; 0x8B (the serial) is accepted. */
    @Test
    public void decoderRules() throws Exception {
        // Writes the serial into the receiver so that About has something to display.
        System.arraycopy("RX-0042".getBytes(), 0, rx.serial, 0, 7);
        // Increments the last byte of a reply so its checksum no longer matches.
        jack.spoil = a -> {
            a[a.length - 1]++;
            return a;
        };
        plug();
        assertTrue(Host.until(() -> app.messageGenerator.receiverIsSync));
        // Two 0x01 frames show the spoiled reply was asked for again.
        assertEquals(2, heard(0x01));
        // Rebuilds each reply with start byte 0x99 from the bytes between the first two and the
        // last two.
        jack.spoil = a -> Receiver.frame(0x99, Arrays.copyOfRange(a, 2, a.length - 2));
        AboutActivity about = open(AboutActivity.class, null);
        TextView serial = about.findViewById(R.id.travel_activity_servo_name);
        assertTrue(Host.until(() -> serial.getText().toString().startsWith("RX-0042")));
        // Two 0x0B requests: the reply with the unknown start byte was retried before the serial
        // was shown.
        assertEquals(2, heard(0x0B));
    }
}
