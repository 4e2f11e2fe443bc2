/*
 * Runs classic Bluetooth discovery on the adapter and turns the system broadcasts into
 * ScanListener calls. startScan stops any earlier run, starts discovery and registers one receiver
 * for the started, found and finished broadcasts. Found devices go through handleFoundDevice,
 * which reports a device once per run, and only while the discovering flag is set. LE-only devices
 * are passed on only when the system has the LE feature. stopScan cancels discovery and
 * unregisters the receiver. If the receiver was registered, it also clears the found list and
 * reports the stop through finishDiscovery.
 */
package com.calnenex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public final class BluetoothScanner extends BluetoothDeviceBase {

    /**
     * Set by startScan and cleared by stopScan; a finished broadcast does not clear it.
     */
    private boolean discovering = false;
    /**
     * Guards registration so the receiver is registered at most once and unregistered only while
     * registered, since unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    /**
     * 检测当前设备是否支持ble核心功能的标志
     */
    boolean bleSupported = false;

    /**
     * 发现的设备列表
     */
    ArrayList foundDevices;

    public BluetoothScanner(Context context) {
        super(context);
        // Holds BluetoothDevice objects; indexOf uses BluetoothDevice.equals, which compares
        // addresses.
        foundDevices = new ArrayList();
        // Read once here; LE-only devices found later are dropped when it is false.
        this.bleSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        new StringBuilder("---init---hasSystemFeatureBLE:").append(bleSupported);
    }
    
    
    @Override
    public final void startScan() {
        if (this.isAdapterAvailable()) {
            // Stopping first cancels any running discovery and, on a restart, unregisters the
            // receiver, clears the list and sends onScanStopped, so each run begins with an empty
            // list; on the first start no stop callback is sent.
            this.stopScan();

            BluetoothAdapter bluetoothAdapter = this.adapter;
            this.discovering = true;
            bluetoothAdapter.startDiscovery();

            // Register for broadcasts when a device is discovered
            Context context = this.context;
            // One receiver object is registered for three filters, and the single
            // unregisterReceiver call in stopScan removes all three.
            if (!this.receiverRegistered) {
                IntentFilter foundDeviceFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                context.registerReceiver(this.discoveryReceiver, foundDeviceFilter);
                IntentFilter discoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                context.registerReceiver(this.discoveryReceiver, discoveryFinishedFilter);
                IntentFilter discoveryStartedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                context.registerReceiver(this.discoveryReceiver, discoveryStartedFilter);
                this.receiverRegistered = true;
            }
        }
    }


    @Override
    public final void stopScan() {
        if (this.isAdapterAvailable()) {
            BluetoothAdapter bluetoothAdapter = this.adapter;
            bluetoothAdapter.cancelDiscovery();
            this.discovering = false;

            Context context = this.context;

            // Unregister broadcast listeners
            if (this.receiverRegistered) {
                context.unregisterReceiver(this.discoveryReceiver);
                this.receiverRegistered = false;
                this.finishDiscovery();
            }
        }
    }

    /**
     * Clears the found devices and reports that scanning stopped.
     */
    final void finishDiscovery() {
        // Emptying the list lets a device be reported again in the next run.
        this.foundDevices.clear();
        // The listener must be set before discovery finishes or is stopped, as it is called
        // without a null check.
        this.listener.onScanStopped();
    }

    /*
     * Handles the discovery started, device found and discovery finished broadcasts.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A finished broadcast goes to finishDiscovery but leaves the receiver registered and
            // the discovering flag set.
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                listener.onScanStarted();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Classic and dual devices always go on, LE-only ones only with the LE feature,
                // and unknown or other types are dropped; the LE break without the feature ends
                // onReceive just like the returns.
                switch (device.getType()) {
                    case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                    case BluetoothDevice.DEVICE_TYPE_DUAL:
                        BluetoothScanner.this.handleFoundDevice(device);
                        return;
                    case BluetoothDevice.DEVICE_TYPE_LE:
                    {
                        if (BluetoothScanner.this.bleSupported) {
                            BluetoothScanner.this.handleFoundDevice(device);
                            return;
                        }
                        break;
                    }
                    case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                    default:
                        return;
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                BluetoothScanner.this.finishDiscovery();
            }


        }
    };

    /**
     * Devices are ignored while not discovering, so anything arriving after stopScan never
     * reaches the listener.
     */
    public final void handleFoundDevice(BluetoothDevice device) {
        new StringBuilder("---foundNewDevice--- doDiscovery: ").append(this.discovering);


        StringBuilder w = new StringBuilder();
        w.append("BluetoothDevice:");
        w.append(device.getAddress() + ",");
        w.append(device.getName() + ",");
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                w.append("CLASSIC,");
                break;

            case BluetoothDevice.DEVICE_TYPE_DUAL:
                w.append("DUAL,");
                break;

            case BluetoothDevice.DEVICE_TYPE_LE:
                w.append("LE-only,");
                break;

            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                w.append("UNKNOWN,");
                break;

            default:
                break;
        }

        switch (device.getBondState()) {
            case BluetoothDevice.BOND_BONDED:
                w.append("BONDED，");
                break;

            case BluetoothDevice.BOND_BONDING:
                w.append("BONDING，");
                break;

            case BluetoothDevice.BOND_NONE:
                w.append("BOND_NONE，");
                break;

            default:
                break;
        }

        String deviceDescription = w.toString();
        new StringBuilder("---foundNewDevice--- device: ").append(device.getName()).append(",").append(deviceDescription);
        // The description is built for every device, but only devices arriving while discovering
        // go further.
        if (!this.discovering) {
            return;
        }

        // Report each device only once per discovery
        int index = this.foundDevices.indexOf(device);
        // A device not yet in the list is added and reported with rssi 0, because the found
        // broadcast's signal strength is not read here.
        if (index == -1) {
            this.foundDevices.add(device);
            listener.onDeviceFound(device, 0);
        }

    }

    private static boolean sameAddress(BluetoothDevice thiz, BluetoothDevice that) {
        return thiz.getAddress().equals(that.getAddress());
    }

    private static boolean sameType(BluetoothDevice thiz, BluetoothDevice that) {
        return thiz.getType() == that.getType();
    }

    /**
     * Ranks dual 3, classic 2, LE-only 1, and unknown or any other value 0.
     */
    private static  int typeRank(BluetoothDevice device) {
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_DUAL:    return 3;
            case BluetoothDevice.DEVICE_TYPE_CLASSIC: return 2;
            case BluetoothDevice.DEVICE_TYPE_LE:      return 1;
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN: return 0;
        }

        return 0;
    }
    private static int comparePriority(BluetoothDevice thiz, BluetoothDevice that) {
        int maxtype = Math.max(typeRank(thiz), typeRank(that));
        new StringBuilder("---finalType---  maxtype:").append(maxtype).append(",type1:").append(thiz.getType()).append(",type2:").append(that.getType());
        if (maxtype == thiz.getType()) {
            return 1;
        } else if (maxtype == that.getType()) {
            return  2;
        } else {
            return  0;
        }
    }

    private static  boolean isClassicOrDual(BluetoothDevice device) {
        int type = device.getType();
        if (type == BluetoothDevice.DEVICE_TYPE_DUAL) {
            return true;
        }
        if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            return true;
        } else {
            return false;
        }

    }
    private static  boolean isLeOnly(BluetoothDevice device) {
        return device.getType() == BluetoothDevice.DEVICE_TYPE_LE;
    }

    /**
     * Two devices match only when both their address and their type are equal.
     */
    private static boolean isDuplicate(BluetoothDevice thiz, BluetoothDevice that) {
        return sameAddress(thiz, that) && sameType(thiz, that);
    }

    /**
     * Builds the same text as handleFoundDevice: address, name, type label and bond label, with
     * nothing added for unlisted values.
     */
    private static  String describeDevice(BluetoothDevice device) {
        StringBuilder w = new StringBuilder();
        w.append("BluetoothDevice:");
        w.append(device.getAddress() + ",");
        w.append(device.getName() + ",");
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                w.append("CLASSIC,");
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                w.append("DUAL,");
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                w.append("LE-only,");
                break;
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                w.append("UNKNOWN,");
                break;
        }

        switch (device.getBondState()) {
            case BluetoothDevice.BOND_BONDED:
                w.append("BONDED，");
                break;
            case BluetoothDevice.BOND_BONDING:
                w.append("BONDING，");
                break;
            case BluetoothDevice.BOND_NONE:
                w.append("BOND_NONE，");
                break;
        }

        return w.toString();
    }

    private static boolean isBleSupported(BluetoothScanner thiz) {
        return thiz.bleSupported;
    }

    /**
     * Clears found devices and sends onScanStopped without cancelling discovery or touching the
     * receiver.
     */
    private static  void clearAndReset(BluetoothScanner thiz) {
        thiz.finishDiscovery();
    }
}
