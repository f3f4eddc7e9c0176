/*
 * Scanner for API 26 and up, working like the API 21 scanner. Its settings also accept extended
 * advertising and all supported PHYs. scanLeDevice26 starts or stops the scan with one shared
 * callback and sets no timed stop. The dialog therefore stops it on close, on a row tap and on
 * connect.
 */
package org.brinodex.programmer.communication.bluetooth.ble_adapter;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@TargetApi(26)
public class ScanDeviceOreo {
    private DeviceScan deviceScan;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;

    public ScanDeviceOreo(BluetoothAdapter mBluetoothAdapter) {
        // Null when Bluetooth is off, which is why scanLeDevice26 checks it.
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // setLegacy(false) also reports extended advertisements, not only legacy ones, and
        // PHY_LE_ALL_SUPPORTED scans on every PHY the adapter supports.
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setLegacy(false)
                .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                .build();
        filters = new ArrayList<ScanFilter>();
        // Only advertisements carrying exactly this device name are reported.
        filters.add(new ScanFilter.Builder().setDeviceName("Horizon BLE").build());
    }

    public void setDeviceScanListener(DeviceScan deviceScan){
        this.deviceScan = deviceScan;
    }

    /**
     * The same instance is used to start and to stop, which stopScan needs in order to end this
     * scan.
     */
    ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.i("callbackType", String.valueOf(callbackType));
            Log.i("ScanCallback", "onScanResult " + result.getDevice().getAddress());
            BluetoothDevice btDevice = result.getDevice();
            if(deviceScan!=null)
                deviceScan.OnGetDeviceList(btDevice);
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.i("ScanCallback", "onBatchScanResults "+results.get(0).getScanRecord().getTxPowerLevel());
            for (ScanResult sr : results) {
                if(deviceScan!=null)
                    deviceScan.OnGetDeviceList(sr.getDevice());
                Log.i("ScanResult - Results", sr.toString());
            }
        }
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    @TargetApi(26)
    public void scanLeDevice26(final boolean enable) {
        if (enable) {
            if(mLEScanner!=null)
                mLEScanner.startScan(filters ,settings, mScanCallback);
        }else{
            if(mLEScanner!=null)
                mLEScanner.stopScan(mScanCallback);
        }
    }
}
