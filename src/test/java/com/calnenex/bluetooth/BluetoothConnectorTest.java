/*
 * Runs BluetoothConnector under Robolectric against a shadowed RFCOMM socket, recording every
 * listener callback as a string in events so the tests can assert their order. The tests open the
 * classic transport directly, feed bytes through the shadow socket's input feeder, read writes
 * back from its output sink, and check the connection state and the error and disconnect reports.
 */
package com.calnenex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.calnenex.bluetooth.classic.ClassicTransport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectorTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * next waits on this queue, so a callback that comes after the call that caused it is still
     * caught.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final BluetoothConnector connector = new BluetoothConnector(RuntimeEnvironment.getApplication(),
            new BluetoothEventListener() {
                // Only the first number bytes are shown, so the unused tail of the buffer stays
                // out of the string.
                public void onData(byte[] bytes, int number) { events.add(Arrays.toString(Arrays.copyOf(bytes, number))); }
                public void onConnected() { events.add("connected"); }
                public void onDisconnected() { events.add("disconnected"); }
                public void onDeviceFound(BluetoothDevice device) { events.add("found " + device.getAddress()); }
                public void onReady() { events.add("ready"); }
                public void onError(ErrorCode code) { events.add(code.name()); }
            });

    private String next() throws InterruptedException {
        // Gives null after five seconds, which fails the assertEquals that called it instead of
        // hanging.
        return events.poll(5, TimeUnit.SECONDS);
    }

    /** The device's socket; the shadow hands every caller the same one. */
    private static BluetoothSocket deviceSocket() throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Opens the classic link the way the Bluetooth device does for types 1 and 3. */
    private void open() {
        // The transport reports to connector, which passes the events on to the listener above.
        connector.transport = new ClassicTransport(connector.appContext, connector);
        connector.transport.connect(MAC);
    }

    @Test
    public void classicLinkRelaysDeviceBytesUntilClosed() throws Exception {
        assertFalse(connector.isConnected());
        open();
        assertEquals("found " + MAC, next());
        assertTrue(connector.isConnected());

        OutputStream device = shadowOf(deviceSocket()).getInputStreamFeeder();
        // Bytes fed to the socket's input arrive at onData unchanged: 0x41 shows as 65.
        device.write(new byte[]{4, 0, 0x41, 2});
        device.flush();
        assertEquals("[4, 0, 65, 2]", next());

        // Bytes written go to the device.
        connector.transport.write(new byte[]{2, 18});
        byte[] command = new byte[2];
        assertEquals(2, shadowOf(deviceSocket()).getOutputStreamSink().read(command));
        assertEquals("[2, 18]", Arrays.toString(command));

        connector.close();
        assertNull(connector.transport);
        assertFalse(connector.isConnected());
        // A second close finds no transport and must neither throw nor report.
        connector.close();
        // A link closed from this side reports nothing.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void deviceThatDropsTheLinkIsReportedDisconnected() throws Exception {
        open();
        assertEquals("found " + MAC, next());
        // Closing the feeder ends the socket's input, which the transport takes as the device
        // dropping the link.
        shadowOf(deviceSocket()).getInputStreamFeeder().close();
        assertEquals("disconnected", next());
        assertFalse(connector.isConnected());
    }

    @Test
    public void connectedAndReadyFromATransportReachTheListener() {
        // Called directly, with no socket, so the events are already queued when the assertion
        // reads them.
        connector.onConnected();
        connector.onReady();
        assertEquals("[connected, ready]", events.toString());
    }

    @Test
    public void socketThatCannotConnectIsReportedAsAnError() throws Exception {
        BluetoothSocket socket = deviceSocket();
        // Closing the socket before open makes its connect fail.
        socket.close();
        open();
        assertEquals("BT_ERROR_NO_MESSAGE", next());
        assertFalse(connector.isConnected());
    }
}
