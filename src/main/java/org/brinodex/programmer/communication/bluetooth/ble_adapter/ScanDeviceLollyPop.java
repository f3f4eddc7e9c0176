/*
 * Scanner for API 21 to 25, using BluetoothLeScanner in low-latency mode with a filter on one
 * advertised device name. Results from single or batched callbacks reach the DeviceScan listener
 * one device at a time. scanLeDevice21 starts or stops the scan and sets no timed stop. The dialog
 * therefore stops it on close, on a row tap and on connect.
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
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class ScanDeviceLollyPop {
    private BluetoothAdapter mBluetoothAdapter;
    private DeviceScan deviceScan;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;

    public ScanDeviceLollyPop(BluetoothAdapter mBluetoothAdapter) {
        this.mBluetoothAdapter = mBluetoothAdapter;
        // getBluetoothLeScanner returns null when Bluetooth is off, so mLEScanner is checked
        // before every start and stop.
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Low-latency mode scans most often, at the highest power cost.
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters = new ArrayList<ScanFilter>();
        // Only advertisements carrying exactly this device name are reported.
        filters.add(new ScanFilter.Builder().setDeviceName("Horizon BLE").build());
    }

    public void setDeviceScanListener(DeviceScan deviceScan){
        this.deviceScan = deviceScan;
    }

    private static final long SCAN_PERIOD = 10000;
    /**
     * This same instance must be passed to stopScan to end the scan it started.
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
    Handler mHander = new Handler();
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scanLeDevice21(final boolean enable) {
        if (enable) {
            if(mLEScanner!=null)
                mLEScanner.startScan(filters, settings, mScanCallback);
        }else{
            if(mLEScanner!=null)
                mLEScanner.stopScan(mScanCallback);
        }
    }
}
