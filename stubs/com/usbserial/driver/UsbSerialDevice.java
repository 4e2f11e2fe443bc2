package com.usbserial.driver;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the outside USB serial driver library's device, which no registry here serves: a
 * plain serial link over android.hardware.usb on one interface of a device. open() opens the
 * device through UsbManager and claims the interface; read() takes bytes from its bulk IN
 * endpoint through a UsbRequest. Only the members this project calls.
 */
public class UsbSerialDevice {
    private final UsbManager usbManager;
    private final UsbDevice device;
    private final UsbInterface usbInterface;
    public UsbDeviceConnection connection;
    private UsbEndpoint readEndpoint;
    private UsbRequest readRequest;

    public UsbSerialDevice(Context context, UsbManager usbManager, UsbDevice device, UsbInterface usbInterface) {
        this.usbManager = usbManager;
        this.device = device;
        this.usbInterface = usbInterface;
    }

    public void open() throws IOException {
        readEndpoint = UsbDriverManager.bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
        if (readEndpoint == null || UsbDriverManager.bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) == null) {
            throw new IOException("interface " + usbInterface.getId() + " has no bulk IN and OUT endpoints");
        }
        connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IOException("cannot open " + device.getDeviceName());
        }
        readRequest = new UsbRequest();
        if (!connection.claimInterface(usbInterface, true) || !readRequest.initialize(connection, readEndpoint)) {
            close();
            throw new IOException("cannot claim interface " + usbInterface.getId());
        }
    }

    /** Fills dest with the bytes the device sends and returns their count; 0 when the timeout passes. */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        if (!readRequest.queue(buffer)) {
            throw new IOException("read failed");
        }
        try {
            connection.requestWait(timeoutMillis);
        } catch (TimeoutException e) {
            readRequest.cancel();
            return 0;
        }
        return buffer.position();
    }

    public void close() {
        if (readRequest != null) {
            readRequest.close();
            readRequest = null;
        }
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }
}
