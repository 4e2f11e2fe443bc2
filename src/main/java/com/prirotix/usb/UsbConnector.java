/*
 * Finds USB serial devices that the driver library supports, asks for permission and probes each
 * interface by claiming and releasing it on a short-lived connection. findOpenDevice returns the
 * first interface whose probe claim succeeds, as a UsbClaim holding driver, device and interface.
 * listUsableDevices builds one UsbClaim for each permitted interface, for reporting. Permission
 * requests are asynchronous, so a device without permission is skipped on this pass and can be
 * found by a later call once the user grants it. The private constructor initialises the driver
 * manager and runs the listing once.
 */
package com.prirotix.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.usbserial.driver.UsbDriverManager;
import com.usbserial.driver.UsbSerialDevice;

import java.util.ArrayList;
import java.util.Iterator;

public final class UsbConnector {
    private UsbConnector(Context context) {
        try {
            // The driver manager is initialised before any listing; a DriverException skips the
            // listing and is only printed.
            UsbDriverManager.init(context);
            reportDevices(listUsableDevices(context));
        } catch (UsbDriverManager.DriverException e) {
            e.printStackTrace();
        }
    }

    public static UsbClaim findOpenDevice(Context context) {
        // A null context gives null, the same result as finding no claimable interface.
        if (context == null) {
            return null;
        }
        UsbManager usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
        // Devices are visited in the order of the manager's device map, so with several supported
        // devices the first claimable one is not fixed.
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (UsbDriverManager.isSupportedDevice(usbDevice)) {
                int numInterfaces = usbDevice.getInterfaceCount();
                for (int index = 0; index < numInterfaces; index++) {
                    // Permission is checked inside the interface loop, so a device without it gets
                    // a request for each of its interfaces on this pass.
                    if (ensurePermission(usbDevice, usbManager, context)) {
                        // The driver is built before the probe and returned only when the probe
                        // claim succeeds.
                        UsbSerialDevice driver = new UsbSerialDevice(context, usbManager, usbDevice, usbDevice.getInterface(index));
                        UsbClaim usbClaim = new UsbClaim();
                        usbClaim.driver = driver;
                        usbClaim.device = usbDevice;
                        usbClaim.usbInterface = usbDevice.getInterface(index);
                        // With force set to false, the claim fails if the interface is already
                        // held. The probe's connection is closed either way, and a successful
                        // claim is released first; the driver makes its own when it opens.
                        UsbDeviceConnection openDevice = usbManager.openDevice(usbDevice);
                        usbClaim.claimed = openDevice.claimInterface(usbClaim.usbInterface, false);
                        if (usbClaim.claimed) {
                            openDevice.releaseInterface(usbClaim.usbInterface);
                            openDevice.close();
                            new StringBuilder("---usbDevice---").append(usbDevice.toString());
                            new StringBuilder("---numInterfaces---").append(usbDevice.getInterfaceCount());
                            return usbClaim;
                        }
                        openDevice.close();
                    }
                }
            }
        }
        // Null when no supported, permitted device has an interface free to claim.
        return null;
    }

    /**
     * Every permitted interface is added whatever the probe result, with claimed set to the
     * opposite of the probe's claim result.
     */
    private static ArrayList listUsableDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
        Iterator<UsbDevice> it = usbManager.getDeviceList().values().iterator();
        ArrayList arrayList = new ArrayList();
        while (it.hasNext()) {
            UsbDevice next = it.next();
            if (UsbDriverManager.isSupportedDevice(next)) {
                int numInterfaces = next.getInterfaceCount();
                for (int index = 0; index < numInterfaces; index++) {
                    if (ensurePermission(next, usbManager, context)) {
                        next.toString();
                        UsbSerialDevice driver = new UsbSerialDevice(context, usbManager, next, next.getInterface(index));
                        UsbClaim usbClaim = new UsbClaim();
                        usbClaim.driver = driver;
                        usbClaim.device = next;
                        usbClaim.usbInterface = next.getInterface(index);
                        UsbDeviceConnection openDevice = usbManager.openDevice(next);
                        boolean claimInterface = openDevice.claimInterface(usbClaim.usbInterface, false);
                        if (claimInterface) {
                            // A successful probe is released at once, which leaves the interface
                            // free for a later real claim.
                            openDevice.releaseInterface(usbClaim.usbInterface);
                        }
                        openDevice.close();
                        usbClaim.claimed = !claimInterface;
                        arrayList.add(usbClaim);
                    }
                }
            }
        }
        return arrayList;
    }

    private static void reportDevices(ArrayList arrayList) {
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            UsbClaim usbClaim = (UsbClaim) it.next();
            if (usbClaim.claimed) {
                usbClaim.device.toString();
            } else {
                usbClaim.device.toString();
            }
        }
    }

    private static boolean isSupported(UsbDevice usbDevice) {
        return UsbDriverManager.isSupportedDevice(usbDevice);
    }

    /**
     * Returns whether permission is held now. When it is not, a request is sent and the answer
     * comes later as a broadcast with getPermissionAction's action, so this call still returns
     * false.
     */
    static boolean ensurePermission(UsbDevice usbDevice, UsbManager usbManager, Context context) {
        // With request code 0, every call reuses
        // and updates the same pending intent.
        PendingIntent broadcast = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(getPermissionAction(context)), PendingIntent.FLAG_UPDATE_CURRENT);
        if (!usbManager.hasPermission(usbDevice)) {
            usbManager.requestPermission(usbDevice, broadcast);
        }
        return usbManager.hasPermission(usbDevice);
    }

    /**
     * The action is scoped by package name; for example, a package a.b gives a.b.USB_PERMISSION.
     */
    public static String getPermissionAction(Context context) {
        return context.getPackageName() + ".USB_PERMISSION";
    }
}
