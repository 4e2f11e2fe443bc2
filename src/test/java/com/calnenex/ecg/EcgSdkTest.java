/*
 * Selects each acquisition source through the SDK singleton and checks what reaches the shared
 * monitor. The SDK's device manager owns the monitor. A reader registered on the monitor's result
 * buffer collects every short-array frame, so each test feeds a source (a replayed file, faked USB
 * bytes, a shadow microphone, a Bluetooth link) and waits for frames. The SDK, manager, monitor,
 * config and mixer are shared singletons, so setUp and tearDown attach and detach the reader and
 * clear the manager's handler, keeping one test's hooks out of the next. Mode switching, low-pass
 * filtering and listener registration are checked the same way.
 */
package com.calnenex.ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnenex.ecg.device.DeviceHandler;
import com.calnenex.engine.ChannelMixer;
import com.dallatec.chart.AppConfig;
import com.dallatec.chart.ChartController;
import com.dallatec.chart.EcgDevice;
import com.dallatec.chart.model.EcgDataSource;
import com.dallatec.chart.model.EcgMonitor;
import com.dallatec.device.EcgBluetoothDevice;
import com.dallatec.device.EcgBluetoothDeviceTest;
import com.ecgsdk.device.AudioDevice;
import com.ecgsdk.device.DeviceTest;
import com.ecgsdk.device.UsbDevice;
import com.prirotix.usb.UsbConnectorTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class EcgSdkTest {
    /**
     * These three are the same objects in every test, unlike the per-test frame list.
     */
    final EcgSdk sdk = EcgSdk.getInstance();
    final ChartController controller = EcgSdk.getDeviceManager();
    final EcgMonitor monitor = controller.model.dataBuffer;
    /** The ECG frames the monitor put. */
    final List<short[]> frames = Collections.synchronizedList(new ArrayList<>());
    /**
     * May run on a device's own thread, which is why the frame list is synchronized; values of
     * type 22 and anything not a short array are skipped.
     */
    final EcgDataSource.Reader reader = (packageNumber, type, value) -> {
        if (value instanceof short[] && type != 22) {
            frames.add((short[]) value);
        }
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        sdk.context = RuntimeEnvironment.getApplication();
        // Puts a fixed sample rate into the shared config before each test runs.
        AppConfig.getInstance().ecgSampleRate = 200;
        monitor.resultBuffer.addReader(reader);
    }

    @After
    public void tearDown() {
        monitor.resultBuffer.removeReader(reader);
        // Clearing the handler stops a test's Handler from receiving messages during later tests.
        controller.handler = null;
    }

    void await(int count) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds in all, then fails if fewer than
        // count frames arrived.
        for (int i = 0; i < 1000 && frames.size() < count; i++) {
            Thread.sleep(10);
        }
        assertTrue(frames.size() >= count);
    }

    @Test
    public void fileReplayPlaysTheLoadedFileWhileAnUnknownTypeChangesNothing() throws Exception {
        // A ramp from -150 to 149, so a frame's values show its place in the file.
        short[] ecg = new short[300];
        for (int i = 0; i < 300; i++) {
            ecg[i] = (short) (i - 150);
        }
        // EcgSdk.loadAssetFile's steps on the SDK's file device
        DeviceTest.load(sdk.fileDevice, DeviceTest.medFile(tmp.getRoot().getPath(), ecg));
        sdk.fileDevice.play();
        // 500000 must map to the file device, as the next assertion requires.
        sdk.setConnectType(500000);
        assertSame(sdk.fileDevice, controller.device);
        await(100);
        // Frames hold three samples: frame 0 has the first three values and frame 99 the last
        // three, so all 300 samples were replayed in order.
        assertArrayEquals(new short[]{-150, -149, -148}, frames.get(0));
        assertArrayEquals(new short[]{147, 148, 149}, frames.get(99));
        // An unrecognised type leaves the current device installed.
        sdk.setConnectType(123);
        assertSame(sdk.fileDevice, controller.device);
        sdk.fileDevice.stopAcquisition();
    }

    @Test
    public void usbStreamsTheAttachedSerialDeviceAndIdlesWithoutOne() throws Exception {
        sdk.setConnectType(400000);
        // With no serial device attached, a USB device is still installed but does not stream.
        UsbDevice none = (UsbDevice) controller.device;
        assertFalse(none.isStreaming());
        assertTrue(frames.isEmpty());

        // Registering a device with two bulk endpoints and granted permission, then selecting USB
        // again, gives a device that streams.
        shadowOf((UsbManager) sdk.context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(UsbConnectorTest.device(
                "/dev/bus/usb/001/002", UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_ENDPOINT_XFER_BULK), true);
        sdk.setConnectType(400000);
        UsbDevice device = (UsbDevice) controller.device;
        assertTrue(device.isStreaming());
        // one 64-byte read of sixteen one-sample waveform packets: -130, then 130
        byte[] bytes = new byte[64];
        for (int i = 0; i < 64; i += 4) {
            // Every 4-byte packet has 4 in byte 0 and 2 in byte 3; only the first packet differs,
            // in byte 2, which is what separates the two expected samples.
            bytes[i] = 4;
            bytes[i + 2] = (byte) (i == 0 ? 0x41 : 1);
            bytes[i + 3] = 2;
        }
        // The bytes are queued on the shadow connection held by the device's claimed driver, where
        // the streaming reader picks them up.
        shadowOf(device.claim.driver.connection).writeIncomingData(bytes);
        await(16);
        assertArrayEquals(new short[]{-130}, frames.get(0));
        assertArrayEquals(new short[]{130}, frames.get(15));
        device.stopAcquisition();
    }

    @Test
    public void audioCapturesTheMicrophoneLine() throws Exception {
        // Every read from the shadow recorder fills the requested span with 1000 and reports it
        // full.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                Arrays.fill(samples, offset, offset + size, (short) 1000);
                return size;
            }
        });
        // 200000 selects the audio device, which captures without any further start call.
        sdk.setConnectType(200000);
        AudioDevice device = (AudioDevice) controller.device;
        await(10);
        device.stopAcquisition();
        // The constant microphone value reaches the tenth frame unchanged.
        assertEquals(1000, frames.get(9)[0]);
    }

    @Test
    public void bluetoothIsInstalledAndAConnectReachesIt() throws Exception {
        List<String> states = new ArrayList<>();
        // Messages posted to the manager's handler are logged as what:arg1.
        controller.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(msg.what + ":" + msg.arg1);
            }
        };
        sdk.setConnectType(100000);
        EcgDevice device = controller.device;
        assertTrue(device instanceof EcgBluetoothDevice);
        // The Bluetooth device writes into the same monitor that feeds the reader.
        assertSame(monitor, device.bufferSink);
        ((DeviceHandler) device).connect(EcgBluetoothDeviceTest.MAC);
        // the ready report comes from the link's thread, after the device counts as connected
        for (int i = 0; i < 500 && states.size() < 2; i++) {
            // Idles the main looper on every pass, because the reports are posted from another
            // thread and may arrive after any single idle.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(device.isConnected());
        // Sorted because the two reports come from different threads in no fixed order.
        states.sort(null);
        assertEquals("[1001:1, 1001:2]", states.toString());
        device.stopAcquisition();
    }

    @Test
    public void modeAndLowPassReachThePipeline() {
        EcgSdk.setMode(0);
        // Through the shared mixer, mode 0 moves the middle channel first and zeroes the others.
        assertArrayEquals(new short[]{300, 0, 0}, ChannelMixer.getInstance().mixChannels((short) 0, (short) 300, (short) 1023));
        // Mode 7 passes channels through unchanged, so this leaves the shared mixer neutral for
        // later tests.
        EcgSdk.setMode(7);

        sdk.setFilterLowPass(true);
        assertTrue(EcgSettings.getInstance().filterLowPass);
        for (int i = 0; i < 80; i++) {
            if (i == 40) {
                sdk.setFilterLowPass(false);
            }
            // Alternating +500 and -500 is the fastest possible swing: with the low-pass on it is
            // damped, and after frame 40 it passes untouched.
            monitor.onEcgData(new short[]{(short) (i % 2 == 0 ? 500 : -500)});
        }
        // Frame 38 is still filtered and stays under 100 in magnitude; frame 79 is odd and
        // unfiltered, so it is exactly -500.
        assertTrue(Math.abs(frames.get(38)[0]) < 100);
        assertEquals(-500, frames.get(79)[0]);
        assertFalse(EcgSettings.getInstance().filterLowPass);
    }

    @Test
    public void listenersAreNotifiedOnceEach() {
        int[] counts = new int[2];
        EcgSdk.Listener first = () -> counts[0]++;
        EcgSdk.Listener second = () -> counts[1]++;
        EcgSdk.addListener(first);
        EcgSdk.addListener(second);
        // The repeat registration of first is not added again, so one notify counts one call for
        // each listener.
        EcgSdk.addListener(first);
        EcgSdk.notifyListeners();
        assertArrayEquals(new int[]{1, 1}, counts);
        EcgSdk.removeListener(first);
        EcgSdk.notifyListeners();
        EcgSdk.removeListener(second);
        EcgSdk.notifyListeners();
        // After removing first only second is counted, and after removing both the counts stay
        // put.
        assertArrayEquals(new int[]{1, 2}, counts);
    }
}
