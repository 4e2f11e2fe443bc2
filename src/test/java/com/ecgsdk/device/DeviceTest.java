/*
 * Attaches a file replayer, a USB serial device and an audio input to the ChartController
 * singleton, while Robolectric shadows supply the USB bytes and microphone samples. setUp clears
 * the channel layout and rate in the AppConfig singleton and gives the controller a fresh
 * ChartModel. In that model, display listeners A and B add each frame and listener L adds each
 * lead flag to synchronized lists, which await polls for an exact count. The static helpers
 * medFile and load build a one-second record file and wire it into a FileDevice; they are public
 * so other tests can use them.
 */
package com.ecgsdk.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;

import com.calnenex.file.reader.EcgFileReader;
import com.calnenex.file.reader.EcgFileSource;
import com.calnenex.record.EcgRecordFile;
import com.dallatec.browser.ChannelModes;
import com.dallatec.chart.AppConfig;
import com.dallatec.chart.ChartController;
import com.dallatec.chart.ChartModel;
import com.dallatec.chart.TypeInfoMapper;
import com.dallatec.chart.model.DisplayBuffer;
import com.dallatec.record.RecordType;
import com.dallatec.record.error.RecordDataException;
import com.dallatec.record.error.RecordFormatException;
import com.ecgfile.record.RecordWriter;
import com.ecgsdk.audio.setting.AudioSet;
import com.ecgsdk.file.EcgFileParser;
import com.prirotix.usb.UsbConnectorTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Each device attached to ChartController as EcgSdk attaches it, with Robolectric playing the
 * USB and audio hardware; what reaches the display buffer is what the device sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each element is one frame as a short[] with one value per channel, in the order the display
     * buffer received it.
     */
    final List<short[]> frames = Collections.synchronizedList(new ArrayList<>());
    final List<Object> flags = Collections.synchronizedList(new ArrayList<>());
    ChartController controller;

    @Before
    public void setUp() {
        // as a new process has it: each device gives the layout and rate
        AppConfig config = AppConfig.getInstance();
        // Clearing these means the later checks on ecgChannel and ecgSampleRate prove that the
        // device itself set them.
        config.ecgChannel = null;
        config.ecgSampleRate = 0;
        controller = ChartController.getInstance();
        controller.model = new ChartModel();
        DisplayBuffer display = controller.model.displayConfig;
        display.setSampleBuffer(controller.model.dataBuffer.resultBuffer);
        // A and B both add to the same list, and the cast assumes every value they get is a
        // short[].
        display.listenerA = display.listenerB = (packageNumber, type, value) -> frames.add((short[]) value);
        display.listenerL = (packageNumber, type, value) -> flags.add(value);
    }

    /**
     * Polls every 10 ms for up to 10 s, then waits another 50 ms before comparing. This makes the
     * check exact: a late extra frame makes it fail, where an at-least check would pass.
     */
    static void await(List<?> list, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (list.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        assertEquals(count, list.size());
    }

    /** EcgSdk.loadAssetFile's join of the parser, source, reader and replayer. */
    public static EcgFileSource load(FileDevice device, byte[] data) throws IOException {
        // The replayer is reset before it gets a new reader. The parser keeps the bytes in
        // parser.file, which the next load removes, as the check after the second load shows.
        device.replayer.reset();
        EcgFileSource source = new EcgFileSource();
        source.parser = new EcgFileParser();
        source.parser.parse(data);
        source.fileName = "ecg.MED";
        source.open();
        EcgFileReader reader = new EcgFileReader();
        reader.source = source;
        device.replayer.reader = reader;
        return source;
    }

    /** One second of three-channel ECG at 100 Hz, ten frames a block, written by EcgRecordFile. */
    public static byte[] medFile(String folder, short[] ecg) throws IOException {
        // A separate AppConfig instance describes the file's layout, so writing the file never
        // touches the singleton that the devices must fill in.
        AppConfig fileConfig = new AppConfig();
        fileConfig.ecgChannel = ChannelModes.EcgChannel.ECG_3;
        fileConfig.ecgSampleRate = 100;
        LinkedList<RecordType> types = new LinkedList<>();
        types.add((RecordType) TypeInfoMapper.buildTypeInfo(fileConfig).get(TypeInfoMapper.ECG_KEY));
        EcgRecordFile record = new EcgRecordFile();
        record.withTrend = false;
        // withTrend is set to false before createFiles is called.
        record.createFiles(0L, folder, "r", 1, new byte[0], (byte) 3, types, null);
        // Ten blocks of 30 values use all 300 shorts, which is ten three-channel frames per block
        // and 100 frames in total; block positions run 0, 100, ... 900.
        for (int block = 0; block < 10; block++) {
            int[] values = new int[30];
            for (int i = 0; i < 30; i++) {
                values[i] = ecg[block * 30 + i];
            }
            record.mainFile.write(RecordWriter.block((byte) 1, block * 100, values));
        }
        record.saveRecords();
        return Files.readAllBytes(Paths.get(record.getMainPath()));
    }

    @Test
    public void fileDeviceReplaysAMedFileAtItsRate() throws Exception {
        short[] ecg = new short[300];
        for (int i = 0; i < 300; i++) {
            // Gives values from -250 to 249; for example, i = 100 gives 700 % 500 - 250 = -50.
            ecg[i] = (short) (i * 7 % 500 - 250);
        }
        byte[] bytes = medFile(tmp.getRoot() + "/p", ecg);

        FileDevice device = new FileDevice();
        EcgFileSource source = load(device, bytes);
        // Played before it is attached, the replay holds.
        device.play();
        // The pause gives a replay that started too early time to show up in frames before attach.
        Thread.sleep(100);
        long start = System.currentTimeMillis();
        controller.attachDevice(device);
        for (int i = 0; i < 1000 && frames.size() < 40; i++) {
            Thread.sleep(10);
        }
        device.stopAcquisition();
        assertFalse(device.isStreaming());
        // Whole blocks went in, and nothing goes in after the stop.
        int played = frames.size();
        // The replay hands over whole blocks, so the count stops at a multiple of ten.
        assertTrue(played >= 40 && played % 10 == 0);
        // Waiting again for exactly the same count shows that no frame arrives after
        // stopAcquisition.
        await(frames, played);
        // goes on from where it stopped
        device.play();
        // Exactly 100 frames in total means the replay resumed where it stopped instead of
        // starting over, which the in-order check below also confirms.
        await(frames, 100);
        // 100 frames at 100 Hz span one second, so a pacing check of at least 900 ms since attach
        // fails if the replay runs unpaced.
        assertTrue(System.currentTimeMillis() - start >= 900);
        // At the end of the file the replay stops streaming by itself.
        assertFalse(device.isStreaming());
        assertEquals(100, AppConfig.getInstance().ecgSampleRate);
        assertEquals(ChannelModes.EcgChannel.ECG_3, AppConfig.getInstance().ecgChannel);
        for (int i = 0; i < 100; i++) {
            // Frame i must equal the three values ecg[3i] to ecg[3i + 2].
            assertArrayEquals(Arrays.copyOfRange(ecg, i * 3, i * 3 + 3), frames.get(i));
        }
        // A new file replaces it, and the copy of the old one is deleted.
        load(device, bytes);
        assertFalse(source.parser.file.exists());

        // Bytes that are no MED file, or that hold less than their header covers, are refused.
        assertRefused(Arrays.copyOf(bytes, 20), RecordFormatException.class);
        assertRefused(Arrays.copyOf(bytes, bytes.length - 1), RecordDataException.class);
    }

    /**
     * Compares the exception's exact class, so a subclass of the expected exception would also
     * fail here.
     */
    static void assertRefused(byte[] data, Class<? extends IOException> expected) {
        EcgFileParser parser = new EcgFileParser();
        try {
            parser.parse(data);
            fail();
        } catch (IOException e) {
            assertEquals(expected, e.getClass());
            assertFalse(parser.file.exists());
        }
    }

    @Test
    public void usbDeviceStreamsWaveformPackets() throws Exception {
        // With no device attached the pipeline stays idle.
        UsbDevice none = new UsbDevice();
        none.context = app;
        none.open();
        controller.attachDevice(none);
        none.start();
        assertFalse(none.isConnected());
        assertFalse(none.isStreaming());
        assertTrue(frames.isEmpty());

        // Registering the device with its permission already granted lets open find and claim it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(UsbConnectorTest.device(
                "/dev/bus/usb/001/002", UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_ENDPOINT_XFER_BULK), true);
        UsbDevice device = new UsbDevice();
        device.context = app;
        device.open();
        controller.attachDevice(device);
        device.start();
        assertTrue(device.isStreaming());
        // The configuration record (one channel at 500 Hz), then 109 one-sample waveform packets,
        // 10 of them with a lead off; after the 100th a device info packet and a stray byte. 448
        // bytes, so packets straddle the 64-byte reads.
        byte[] bytes = new byte[448];
        // A length byte of 8 and a type byte of 7, then the six values that reach
        // EcgConfig.applyConfig; rate code 4 gives 500 Hz, as EcgConfigTest also shows.
        byte[] config = {8, 7, 0, 4, 0, 0, 1, 0};
        System.arraycopy(config, 0, bytes, 0, 8);
        int at = 8;
        for (int i = 0; i < 109; i++) {
            // For i below 50 the value 3i - 150 is negative, so bit 6 is set as its sign. For
            // example, i = 0 gives magnitude 150, coded as 0x41 and 22, which decodes to -(128 +
            // 22) = -150; packets 50 to 59 also set the lead-off bit 0x80.
            int magnitude = Math.abs(i * 3 - 150);
            bytes[at++] = 4;
            bytes[at++] = 0;
            bytes[at++] = (byte) ((i < 50 ? 0x40 : 0) | (i >= 50 && i < 60 ? 0x80 : 0) | magnitude >> 7);
            bytes[at++] = (byte) (magnitude & 127);
            // This adds a three-byte type-24 packet and a stray zero byte, for 8 + 109 * 4 + 4 =
            // 448 bytes.
            if (i == 99) {
                bytes[at++] = 3;
                bytes[at++] = 24;
                bytes[at++] = 1;
                bytes[at++] = 0;
            }
        }
        // The bytes go into the shadowed connection of the driver that the claim holds.
        shadowOf(device.claim.driver.connection).writeIncomingData(bytes);
        await(frames, 109);
        for (int i = 0; i < 109; i++) {
            assertArrayEquals(new short[] {(short) (i * 3 - 150)}, frames.get(i));
        }
        // Ten lead-off packets give only two flags: one when the lead comes off and one when it
        // returns.
        assertEquals(Arrays.asList(true, false), flags);
        assertEquals(500, AppConfig.getInstance().ecgSampleRate);
        assertEquals(ChannelModes.EcgChannel.ECG_1, AppConfig.getInstance().ecgChannel);

        device.stopAcquisition();
        assertFalse(device.isStreaming());
        // Stopping acquisition releases the USB claim.
        assertNull(device.claim);
    }

    @Test
    public void audioDeviceCapturesTheMicrophoneLineAtTheEcgRate() throws Exception {
        // One second of audio: half a second at 1000, half at -1000, then silence.
        short[] audio = new short[44100];
        // 44100 samples: the first 22050 at 1000 and the rest at -1000.
        Arrays.fill(audio, 0, 22050, (short) 1000);
        Arrays.fill(audio, 22050, 44100, (short) -1000);
        // The counter is a one-element array so the anonymous source can change it. It also shows
        // below that the disabled device read nothing.
        int[] read = new int[1];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                int count = Math.min(size, audio.length - read[0]);
                // Once the audio is used up, the source waits 5 ms and returns 0, so repeated
                // reads past the end don't spin; an interrupt returns 0 at once.
                if (count == 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                }
                System.arraycopy(audio, read[0], samples, offset, count);
                read[0] += count;
                return count;
            }
        });
        // With the input off nothing is recorded.
        AudioDevice off = new AudioDevice();
        // With input turned off, setTarget starts no capture, which the zero read count confirms.
        off.connector.audioSet.inputEnabled = false;
        off.setTarget(1, "off");
        assertFalse(off.isStreaming());
        assertEquals(0, read[0]);

        AudioDevice device = new AudioDevice();
        device.connector.audioSet = AudioSet.getDefault();
        controller.attachDevice(device);
        device.setTarget(1, "jack");
        // The 44100 samples become 200 frames, 100 for each half, so the sign change lands exactly
        // at frame 100.
        await(frames, 200);
        for (int i = 0; i < 200; i++) {
            assertEquals(i < 100 ? 1000 : -1000, frames.get(i)[0]);
        }
        device.stopAcquisition();
        assertFalse(device.isStreaming());
    }
}
