/*
 * Holds the parts of one claim together: the Android device, the interface on it, the serial
 * driver UsbDevice opens, reads and closes, and the claim's result.
 */
package com.prirotix.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.usbserial.driver.UsbSerialDevice;

/**
 * One interface of a supported USB device, with the serial driver built for it. UsbConnector
 * sets claimed from its claim on the interface.
 */
public final class UsbClaim {
    public UsbSerialDevice driver;
    public UsbDevice device;
    public UsbInterface usbInterface;
    public boolean claimed;
}
