/*
 * Drives EcgBluetoothDevice over Robolectric's shadow Bluetooth socket, with the test playing the
 * device. It reads each two-byte request from the socket's output sink and writes reply packets
 * into its input feeder. Handler messages are logged as "what:arg1", plus ":arg2" for connection
 * state, into a queue. The link's threads post to the main looper, so next() and answer() idle
 * that looper while polling in 10 ms steps for up to about 5 s. A connect needs the version (18),
 * lead (24) and config (7) requests answered in that order. After that, AppConfig holds the
 * device's settings and samples flow into ChartController's buffer.
 */
package com.dallatec.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnenex.ecg.EcgSdk;
import com.dallatec.browser.ChannelModes;
import com.dallatec.chart.AppConfig;
import com.dallatec.chart.ChartController;
import com.dallatec.chart.model.EcgDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class EcgBluetoothDeviceTest {
    /**
     * Every test uses this one address, so socket() always finds the same device.
     */
    public static final String MAC = "00:11:22:33:44:55";
    final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A connection-state message for the first attempt reads "1001:1:2".
            messages.add(msg.what + ":" + msg.arg1 + (msg.what == EcgBluetoothDevice.MSG_CONNECTION_STATE ? ":" + msg.arg2 : ""));
        }
    };

    @Before
    public void setUp() {
        // EcgSdk is a singleton; its context and low-pass filter are set again before each test.
        EcgSdk.getInstance().context = RuntimeEnvironment.getApplication();
        // the monitor's own filters off
        EcgSdk.getInstance().setFilterLowPass(false);
    }

    /** The next handler message; the main looper runs while waiting, as it does in an app. */
    String next() {
        // Returns null if nothing arrives within about 5 s, which then fails the caller's string
        // comparison.
        for (int i = 0; i < 500 && messages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        return messages.poll();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interruption becomes a test failure.
            throw new AssertionError(e);
        }
    }

    /** The device's socket; Robolectric hands every link to the device the same one. */
    static BluetoothSocket socket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Plays the device: takes a request of this type and answers with the packet. */
    static void answer(int type, int... reply) throws IOException {
        byte[] request = new byte[2];
        // The sink holds the bytes the device code wrote to the socket.
        InputStream commands = shadowOf(socket()).getOutputStreamSink();
        // The requests come from a thread the main looper starts.
        for (int i = 0; i < 500 && commands.available() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertEquals(2, commands.read(request));
        // Each request is the byte 2 followed by the request type.
        assertArrayEquals(new byte[]{2, (byte) type}, request);
        send(reply);
    }

    static void send(int... packet) throws IOException {
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            // Values above 127, such as 0x83, are narrowed into signed bytes.
            bytes[i] = (byte) packet[i];
        }
        OutputStream device = shadowOf(socket()).getInputStreamFeeder();
        device.write(bytes);
        device.flush();
    }

    /** Connects and answers version, device info and config, as the device does. */
    void connectAndConfigure(EcgBluetoothDevice device) throws Exception {
        // blockConnect holds the connect open, so the test can see the attempt's state message
        // before the link completes.
        shadowOf(socket()).blockConnect();
        device.connect(MAC, 1);
        configure();
    }

    /** Answers the first attempt of a retry round as the device does. */
    void configure() throws Exception {
        // arg2 runs 2, 1, 0, −1 over the four attempts (see the retry test), so 2 marks the first
        // attempt.
        assertEquals("1001:1:2", next());
        shadowOf(socket()).unblockConnect();
        assertEquals("1001:2:0", next());
        answer(18, 6, 18, 'V', '1', '.', '4');
        // eight leads
        answer(24, 3, 24, 2);
        // one channel at 500 Hz
        answer(7, 8, 7, 0, 4, 0, 0, 1, 0);
        // These two messages follow the config answer, in this order.
        assertEquals("1004:0", next());
        assertEquals("1003:1", next());
    }

    @Test
    public void connectReadsTheDeviceAndItsSamplesReachTheMonitor() throws Exception {
        ChartController controller = ChartController.getInstance();
        EcgBluetoothDevice device = new EcgBluetoothDevice();
        assertSame(device, controller.attachDevice(device));
        device.setHandler(handler);
        List<Object> entries = new ArrayList<>();
        EcgDataSource.Reader reader = (packageNumber, type, value) -> {
            // The monitor is shared: an earlier test may have fed it more than 5 s ago, and then
            // its idle check stores a null analysis result (type 23) on the first sample.
            if (type == 23 && value == null) {
                return;
            }
            synchronized (entries) {
                // Samples arrive as short arrays and are turned into strings for comparison;
                // lead-off flags arrive as Booleans.
                entries.add(value instanceof short[] ? Arrays.toString((short[]) value) : value);
            }
        };
        // Reads the result buffer directly, so it sees every entry the monitor stores.
        controller.model.dataBuffer.resultBuffer.addReader(reader);

        connectAndConfigure(device);
        assertTrue(device.isConnected());
        assertEquals("V1.4", device.getSerialNumber());
        assertTrue(device.deviceReady);
        AppConfig config = AppConfig.getInstance();
        assertEquals(500, config.ecgSampleRate);
        assertEquals(ChannelModes.EcgChannel.ECG_8, config.ecgChannel);

        // Eight samples of 400, the last with its lead-off flag; the device smooths over four.
        for (int i = 0; i < 8; i++) {
            send(4, 0, i == 7 ? 0x83 : 0x03, 16);
        }
        // Each sample yields two entries, a lead-off Boolean and then the sample array, so eight
        // samples give 16.
        for (int i = 0; i < 500 && entries.size() < 16; i++) {
            sleep(10);
        }
        controller.model.dataBuffer.resultBuffer.removeReader(reader);
        assertTrue(device.isStreaming());
        synchronized (entries) {
            assertEquals(16, entries.size());
            assertEquals(Boolean.FALSE, entries.get(0));
            assertEquals("[25]", entries.get(1));
            assertEquals(Boolean.TRUE, entries.get(14));
            // Only the eighth sample carries the flag set to TRUE; the first sample shows 25 and
            // the eighth 400.
            assertEquals("[400]", entries.get(15));
        }

        // Stopping drops the link and the retries; a new connect starts from the first attempt.
        device.stopAcquisition();
        assertFalse(device.isConnected());
        // Resetting the shadow devices gives the next connect a fresh socket.
        ShadowBluetoothDevice.reset();
        connectAndConfigure(device);
        device.stopAcquisition();
    }

    @Test
    public void aDroppedLinkIsRetriedUntilTheDeviceAnswersAgain() throws Exception {
        AppConfig config = AppConfig.getInstance();
        config.ecgSampleRate = 0;
        config.ecgChannel = null;
        EcgBluetoothDevice device = new EcgBluetoothDevice();
        ChartController.getInstance().attachDevice(device);
        device.setHandler(handler);
        connectAndConfigure(device);

        // The device closes its end; the retry's link gets a socket of its own.
        OutputStream dropped = shadowOf(socket()).getInputStreamFeeder();
        ShadowBluetoothDevice.reset();
        // The retry's new socket is blocked, so configure() sees that attempt's first state
        // message.
        shadowOf(socket()).blockConnect();
        dropped.close();
        configure();
        assertTrue(device.isConnected());
        device.stopAcquisition();
    }

    @Test
    public void deviceThatNeverAnswersUsesUpTheRetries() throws Exception {
        EcgBluetoothDevice device = new EcgBluetoothDevice();
        device.setHandler(handler);
        // With the socket closed before connect, every attempt fails.
        socket().close();
        device.connect(MAC, 1);
        // Attempts report from the failing link's thread, so their order may vary; the failure
        // comes once all four are spent.
        List<String> states = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            states.add(next());
        }
        // Sorting puts "1001:1:−1" first, because '-' sorts before the digits.
        states.sort(null);
        // Four attempts, with arg2 from 2 down to −1, then one state-3 message reporting the
        // failure.
        assertEquals("[1001:1:-1, 1001:1:0, 1001:1:1, 1001:1:2, 1001:3:0]", states.toString());
        assertFalse(device.isConnected());
    }

    @Test
    public void connectBeforeAnyHandlerIsSetStillConnects() {
        EcgBluetoothDevice device = new EcgBluetoothDevice();
        // With no handler set, no messages arrive, so the test polls isConnected instead.
        device.connect(MAC, 1);
        for (int i = 0; i < 500 && !device.isConnected(); i++) {
            sleep(10);
        }
        assertTrue(device.isConnected());
        device.stopAcquisition();
    }

    @Test
    public void firmwareVersionsCompareAsDecimalsAfterTheLastV() {
        // The text after the last V, trimmed; text with no V gives null.
        assertEquals("2.0", EcgBluetoothDevice.parseVersionSuffix(" HW V2.0 "));
        assertNull(EcgBluetoothDevice.parseVersionSuffix("1.4"));
        assertTrue(EcgBluetoothDevice.isVersionSupported(EcgBluetoothDevice.parseVersionSuffix("V1.4")));
        assertTrue(EcgBluetoothDevice.isVersionSupported("1.3"));
        // As decimals, 1.25 and 1.10 (that is, 1.1) both fall below 1.3, which is supported.
        assertFalse(EcgBluetoothDevice.isVersionSupported("1.25"));
        assertFalse(EcgBluetoothDevice.isVersionSupported("1.10"));
    }
}
