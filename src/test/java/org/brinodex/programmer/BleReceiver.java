package org.brinodex.programmer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import receiver.Receiver;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the receiver's Bluetooth LE radio, on Robolectric's Bluetooth shadows: it advertises as "Horizon BLE",
 * offers the data (write, notify) and flag (write) characteristics, gathers each frame the app writes between flag 1
 * and flag 0, hands it to receiver.Receiver (which alone knows the protocol) and sends the answer back as four
 * 16-byte notifications from its own thread, as the phone's Bluetooth stack does.
 */
public class BleReceiver extends BluetoothGattCallback {
    public static final String ADDRESS = "00:11:22:33:44:55";
    static final String NAME = "Horizon BLE";
    static final UUID DATA = UUID.fromString("a960c0e1-5fc2-462d-861d-c0f567f69d70");
    static final UUID FLAG = UUID.fromString("a960c0e2-5fc2-462d-861d-c0f567f69d70");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Receiver rx;
    /** Off: the receiver is powered but not in programming mode, so frames get no answer. */
    public volatile boolean answering = true;
    /** A data write that starts with this byte fails once, as a write the radio could not deliver; 0 for none. */
    public volatile byte failOnce;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic data;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    /**
     * One thread, so the parts of an answer, and answers themselves, arrive in order.
     */
    private final ExecutorService air = Executors.newSingleThreadExecutor();

    public BleReceiver(Receiver rx) {
        this.rx = rx;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        // One advertising element: length (type byte plus name), type 0x09 for the complete local
        // name, then the name; it is ASCII, so chars and bytes count alike.
        byte[] adv = Arrays.copyOf(new byte[] {(byte) (NAME.length() + 1), 0x09}, NAME.length() + 2);
        System.arraycopy(NAME.getBytes(), 0, adv, 2, NAME.length());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0));
        // Runs when the app calls connectGatt on this device.
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    private void attach(BluetoothGatt g) {
        app = shadowOf(g).getGattCallback();
        // Takes the app's callback and stands in its place, so every write comes here first and
        // the rest is forwarded.
        shadowOf(g).setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The client configuration descriptor the app writes to turn notifications on.
        data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        service.addCharacteristic(new BluetoothGattCharacteristic(FLAG, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(data);
        // the link comes up a moment after connectGatt returns
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(ADDRESS));
    }

    public void stop() {
        // Interrupts a reply still being sent.
        air.shutdownNow();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] v = c.getValue();
        byte[] answer = null;
        // Checked before gathering, so the failed chunk is not part of the frame and must be sent
        // again.
        if (c == data && failOnce != 0 && v[0] == failOnce) {
            failOnce = 0;
            app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
            return;
        }
        if (c == data) {
            frame.write(v, 0, v.length);
        } else if (v[0] == 1) {
            frame.reset();
        } else if (answering) {
            answer = rx.answer(frame.toByteArray());
        }
        // The write completion goes to the app before the reply is queued.
        app.onCharacteristicWrite(g, c, status);
        if (answer != null) {
            // An answer is padded with zeros or cut to 64 bytes and always goes as four 16-byte
            // parts.
            byte[] reply = Arrays.copyOf(answer, 64);
            air.execute(() -> {
                for (int i = 0; i < 64; i += 16) {
                    byte[] part = Arrays.copyOfRange(reply, i, i + 16);
                    // Set on the characteristic too, for code that reads getValue instead of the
                    // bytes passed.
                    data.setValue(part);
                    app.onCharacteristicChanged(g, data, part);
                }
            });
        }
    }
}
