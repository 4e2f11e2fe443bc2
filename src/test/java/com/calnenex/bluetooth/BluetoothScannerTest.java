/*
 * Drives the Bluetooth scanners through faked Android state and records what one shared listener
 * hears. Each test builds a scanner with the BLE system feature on or off. It fakes discovery by
 * sending broadcasts and draining the main looper, then compares the ordered event log: scan start
 * and stop become words, and a found device becomes its address. The tests cover classic discovery
 * with repeats and a restart, the BLE-feature filter on LE-only devices, and the separate LE
 * scanner fed from a shadowed scan result.
 */
package com.calnenex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so every test starts with an empty log.
     */
    private final List<String> events = new ArrayList<>();
    private final BluetoothDeviceBase.ScanListener listener = new BluetoothDeviceBase.ScanListener() {
        public void onScanStarted() { events.add("started"); }
        public void onScanStopped() { events.add("stopped"); }
        public void onDeviceFound(BluetoothDevice device, int rssi) { events.add(device.getAddress()); }
    };

    /**
     * Sets the BLE feature flag before the scanner is built, then writes the recording listener
     * straight into the scanner's field.
     */
    private BluetoothScanner scanner(boolean ble) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        BluetoothScanner scanner = new BluetoothScanner(app);
        scanner.listener = listener;
        return scanner;
    }

    private BluetoothDevice device(String address, int type) {
        // Devices come from the default adapter, and the shadow's type is what the scanner's type
        // check sees.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setType(type);
        return device;
    }

    private void broadcast(String action, BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Robolectric delivers broadcasts on the main looper, so idling it runs the receiver
        // before the test's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void classicDeviceIsReportedOncePerDiscovery() {
        BluetoothScanner scanner = scanner(false);
        BluetoothDevice classic = device("00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        scanner.startScan();
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        broadcast(BluetoothDevice.ACTION_FOUND, classic);
        // The repeat broadcast of the same device adds nothing: the expected log holds its address
        // once.
        broadcast(BluetoothDevice.ACTION_FOUND, classic);
        // Without the BLE feature an LE-only device is dropped.
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:66", BluetoothDevice.DEVICE_TYPE_LE));
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals("[started, 00:11:22:33:44:55, stopped]", events.toString());

        // A restart unregisters, reports the stop and starts a new round with an empty list.
        scanner.startScan();
        broadcast(BluetoothDevice.ACTION_FOUND, classic);
        scanner.stopScan();
        // After the stop nothing is reported, whether by broadcast or directly.
        broadcast(BluetoothDevice.ACTION_FOUND, classic);
        scanner.handleFoundDevice(classic);
        // Second round: the restart's stop, the address once, then the explicit stop; the late
        // broadcast and the direct handleFoundDevice call add no entries.
        assertEquals("[started, 00:11:22:33:44:55, stopped, stopped, 00:11:22:33:44:55, stopped]", events.toString());
    }

    @Test
    public void leOnlyDeviceIsReportedWithTheBleFeature() {
        BluetoothScanner scanner = scanner(true);
        scanner.startScan();
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:66", BluetoothDevice.DEVICE_TYPE_LE));
        // An unknown type is dropped even with the BLE feature, so only the LE address is logged;
        // no start appears because no discovery-started broadcast was sent.
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:77", BluetoothDevice.DEVICE_TYPE_UNKNOWN));
        assertEquals("[00:11:22:33:44:66]", events.toString());
    }

    @Test
    public void leScannerReportsEachScanResult() {
        BluetoothDevice le = device("00:11:22:33:44:66", BluetoothDevice.DEVICE_TYPE_LE);
        // The shadow LE scanner holds this result with an RSSI of -60 and hands it out once
        // scanning starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(le, null, -60, 0));
        LeScanner scanner = new LeScanner(app);
        scanner.listener = listener;
        scanner.startScan();
        scanner.stopScan();
        // The address comes before the started event, so the result reaches the listener while
        // startScan is still running.
        assertEquals("[00:11:22:33:44:66, started, stopped]", events.toString());
    }
}
