/*
 * Common base for scanners. It fixes the application context and the platform Bluetooth adapter
 * once, at construction. startScan and stopScan are left to subclasses, which report through
 * ScanListener. The adapter can be null, so subclasses check isAdapterAvailable before each use.
 * The public listener field must be assigned before a scan, because subclasses call it directly.
 */
package com.calnenex.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

public abstract class BluetoothDeviceBase {
    public static final String TAG = "BluetoothDeviceObject";
    Context context;
    public ScanListener listener;
    public BluetoothAdapter adapter;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothDeviceBase(Context context) {
        // context could be activity or service, context.getApplicationContext() here, just to prevent context leak
        this.context = context.getApplicationContext();

        // Support for API 18 and greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            // The adapter is null on hardware without Bluetooth, which isAdapterAvailable then
            // reports as false.
            this.adapter = bluetoothManager.getAdapter();
        } else {
            this.adapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    private void setListener(ScanListener listener) {
        this.listener = listener;
    }
    private Context getContext() {
        return this.context;
    }

    /**
     * Subclasses start and stop the search and raise ScanListener calls as results and state
     * changes arrive.
     */
    public abstract void startScan();
    public abstract void stopScan();

    private ScanListener getListener() {
        return this.listener;
    }

    public final boolean isAdapterAvailable() {
        return this.adapter != null;
    }

    private BluetoothAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Callbacks a scanner raises; BluetoothScanner always passes 0 as rssi, LeScanner passes the
     * value from each scan result.
     */
    public interface ScanListener {

        void onScanStarted();
        void onScanStopped();


        void onDeviceFound(BluetoothDevice device, int rssi);
    }

    /**
     * Builds a one-line label from bond state, name and address; a device whose name is not known
     * yields the text null in that slot.
     */
    private static String formatDeviceInfo(BluetoothDevice device) {
        String deviceAddress = device.getAddress();
        String deviceName = device.getName();
        boolean isPaired = device.getBondState() == BluetoothDevice.BOND_BONDED;

        return "【绑定:" + isPaired + "】 新设备：" + deviceName +" | "+ deviceAddress;
    }
}
