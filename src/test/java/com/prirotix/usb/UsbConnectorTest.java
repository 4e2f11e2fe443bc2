/*
 * Checks UsbConnector against devices registered with Robolectric's ShadowUsbManager: its
 * permission action name, and whether findOpenDevice returns a claim. The device helper builds a
 * UsbDevice with one vendor-specific interface holding two 64-byte endpoints of the given transfer
 * types, and DeviceTest reuses it. findOpenDevice returns a claim only for a device that has
 * permission and bulk endpoints; it returns null with no permission, no devices, interrupt-only
 * endpoints or a null context.
 */
package com.prirotix.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class UsbConnectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowUsbManager usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));

    /** A device with one interface holding the given endpoint types, IN then OUT. */
    public static UsbDevice device(String name, int inType, int outType) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, inType, 64, 0), new UsbEndpoint(0x02, outType, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder(name, 0x1a86, 0x7523, 0, 0, 0, "maker", "ecg", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // Returns the same serial "1" that was given to the builder.
                    public String getSerial(String packageName) { return "1"; }
                });
    }

    @Test
    public void permissionActionIsPackageScoped() {
        // The action is the application's package name plus ".USB_PERMISSION", so each app gets
        // its own action string.
        assertEquals(app.getPackageName() + ".USB_PERMISSION", UsbConnector.getPermissionAction(app));
    }

    @Test
    public void permittedSerialDeviceIsClaimed() {
        UsbDevice device = device("/dev/bus/usb/001/002", UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_ENDPOINT_XFER_BULK);
        // false registers the device without a permission grant.
        usb.addOrUpdateUsbDevice(device, false);
        // Without a grant the device is skipped on this pass.
        assertNull(UsbConnector.findOpenDevice(app));

        // Registering the same device again with true grants the permission, and the next search
        // claims it.
        usb.addOrUpdateUsbDevice(device, true);
        UsbClaim claim = UsbConnector.findOpenDevice(app);
        assertTrue(claim.claimed);
        // The claim keeps the same UsbDevice object and its interface 0, not copies.
        assertSame(device, claim.device);
        assertSame(device.getInterface(0), claim.usbInterface);
    }

    @Test
    public void noUsableDeviceGivesNoClaim() {
        // A null context gives null instead of throwing.
        assertNull(UsbConnector.findOpenDevice(null));
        // With no devices registered, the search also returns null.
        assertNull(UsbConnector.findOpenDevice(app));
        // A device with interrupt endpoints only has no serial link.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_ENDPOINT_XFER_INT), true);
        assertNull(UsbConnector.findOpenDevice(app));
    }
}
