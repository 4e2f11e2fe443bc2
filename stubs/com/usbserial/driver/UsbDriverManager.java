package com.usbserial.driver;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Stand-in for the outside USB serial driver library's driver manager, which no registry here
 * serves: a plain replacement over android.hardware.usb with only the members this project calls.
 * A device is supported when one of its interfaces has a bulk IN and a bulk OUT endpoint, the
 * pair a serial link runs over.
 */
public final class UsbDriverManager {

    /** Checks that the host offers USB; throws DriverException when it has no USB service. */
    public static void init(Context context) throws DriverException {
        if (context.getApplicationContext().getSystemService(Context.USB_SERVICE) == null) {
            throw new DriverException("no USB host service");
        }
    }

    public static boolean isSupportedDevice(UsbDevice usbDevice) {
        for (int index = 0; index < usbDevice.getInterfaceCount(); index++) {
            UsbInterface usbInterface = usbDevice.getInterface(index);
            if (bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return true;
            }
        }
        return false;
    }

    /** The interface's first bulk endpoint in the given direction, or null. */
    static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int index = 0; index < usbInterface.getEndpointCount(); index++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(index);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    public static class DriverException extends Exception {
        public DriverException(String message) {
            super(message);
        }
    }
}
