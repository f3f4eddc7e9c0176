/*
 * Scanner for API levels below 21, built on BluetoothAdapter's LeScanCallback scan. Each
 * advertisement found is passed to the DeviceScan listener. A Handler ends every started scan
 * after ten seconds and then reports OnScanStop to the listener.
 */
package org.brinodex.programmer.communication.bluetooth.ble_adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

public class ScanDeviceJelly {
    private BluetoothAdapter mBluetoothAdapter;
    private DeviceScan deviceScan;

    public ScanDeviceJelly(BluetoothAdapter mBluetoothAdapter) {
        this.mBluetoothAdapter = mBluetoothAdapter;
    }

    public void setDeviceScanListener(DeviceScan deviceScan){
        this.deviceScan = deviceScan;
    }

    /**
     * Handler() binds to the looper of the thread that builds this object, so the timed stop runs
     * on that thread.
     */
    Handler mHander = new Handler();
    private static final long SCAN_PERIOD = 10000;
    /**
     * Called for every advertisement received, so one device can arrive many times. The dialog's
     * addDevice filters the repeats.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback(){
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            if(deviceScan!=null)
                deviceScan.OnGetDeviceList(bluetoothDevice);
        }
    };

    /**
     * Each enable posts a fresh 10-second stop; a stop or rescan first removes the older one.
     */
    public void scanLeDevice18(final boolean enable) {
        mHander.removeCallbacksAndMessages(null);
        if (enable) {
            // stop the scan automatically after SCAN_PERIOD
            mHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stopping with the same callback object that started the scan is what ends
                    // that scan.
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    if(deviceScan!=null) deviceScan.OnScanStop();
                }
            }, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }else{
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
}
