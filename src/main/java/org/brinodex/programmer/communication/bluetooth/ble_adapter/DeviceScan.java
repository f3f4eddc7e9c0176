/*
 * Callback contract scanners use to report each found device and the end of a scan.
 */
package org.brinodex.programmer.communication.bluetooth.ble_adapter;

import android.bluetooth.BluetoothDevice;

public interface DeviceScan {
    void OnGetDeviceList(BluetoothDevice device);
    void OnScanStop();
}
