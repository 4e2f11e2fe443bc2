package com.calnenex.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * API 21 calls are guarded by SDK_INT checks, which is why the lint check is suppressed.
 */
@SuppressLint("NewApi")
public final class LeScanner extends BluetoothDeviceBase {

    public LeScanner(Context context) {
        super(context);
    }


    @Override
    public final void startScan() {
        if (this.isAdapterAvailable()) {
            this.scanning = true;

            // From API 21 the BluetoothLeScanner is used, and before that startLeScan. stopScan
            // must take the same branch with the same callback object to stop the scan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.adapter.getBluetoothLeScanner().startScan(this.scanCallback);
            } else {
                this.adapter.startLeScan(this.leScanCallback);
            }

            // The start is reported at once, not on the first result.
            this.listener.onScanStarted();
        }
    }

    @Override
    public final void stopScan() {
        if (this.isAdapterAvailable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.adapter.getBluetoothLeScanner().stopScan(this.scanCallback);
            } else {
                this.adapter.stopLeScan(this.leScanCallback);
            }

            this.scanning = false;
            this.listener.onScanStopped();
        }
    }


    private boolean scanning = false;

    private static final long SCAN_PERIOD_MS = 10000;

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            LeScanner.this.reportDevice(device, rssi);
        }

        @Override
        public final void onBatchScanResults(List list) {
        }

        @Override
        public final void onScanFailed(int errorCode) {
            // A failure is reported to the listener as a stop, and the error code is not passed
            // on. A start while this callback's scan runs fails as already started, and that
            // scan goes on.
            if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                LeScanner.this.listener.onScanStopped();
            }
        }
    };

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            LeScanner.this.reportDevice(device, rssi);
        }
    };

    public final void reportDevice(BluetoothDevice device, int rssi) {
        this.listener.onDeviceFound(device, rssi);
    }
}
