/*
 * Drives ChartController end to end with a fake Device whose bufferSink the test feeds by hand.
 * Samples, accelerometer readings and status codes go through the model's data buffer to the
 * DisplayBuffer listeners, which log every entry into shown. While recording, they also reach a
 * DataWriter, whose .MED file the Reader subclass reads back. setUp resets the shared config,
 * mixer and settings singletons and clears the controller instance, so each test starts with a new
 * controller and an attached, streaming device. startRecording must wire the listeners and the
 * writer before the data buffer starts.
 */
package com.dallatec.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calnenex.ecg.EcgSettings;
import com.calnenex.engine.ChannelMixer;
import com.calnenex.process.HeartRateAnalyzerTest;
import com.dallatec.browser.ChannelModes;
import com.dallatec.browser.EcgResult;
import com.dallatec.chart.model.DataWriter;
import com.dallatec.chart.model.DisplayBuffer;
import com.dallatec.reader.MedFileReader;
import com.dallatec.reader.model.BeatRecord;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Under Robolectric, where the SDK's other users of the native stand-ins load them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartControllerTest {
    /**
     * Holds the recording files; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Plays a device: the test writes its data through bufferSink. */
    static class Device extends EcgDevice {
        /**
         * The device's only state; the attach and shutdown test checks it to see which device was
         * stopped.
         */
        boolean streaming;

        public void startAcquisition() { streaming = true; }
        public void stopAcquisition() { streaming = false; }
        public boolean isStreaming() { return streaming; }
        public boolean isConnected() { return true; }
        public boolean isRecording() { return false; }
        public void calibrate() {}
        public void configure() {}
        public void reset() {}
        public String getDeviceName() { return "test"; }
        public long getDurationMs() { return 0; }
        public String getFirmwareVersion() { return ""; }
        public String getSerialNumber() { return ""; }
        public float getValueAt(int i) { return 0; }
        public void setValueAt(int i, boolean z) {}
    }

    /** Entries the display hands on, by type. */
    final List<Object[]> shown = new ArrayList<>();
    /**
     * Appends each entry in arrival order as {packageNumber, type, value}; shown(type) filters
     * this log afterwards.
     */
    final DisplayBuffer.DisplayListener display = (packageNumber, type, value) ->
            shown.add(new Object[]{packageNumber, type, value});

    ChartController controller;
    Device device;

    @Before
    public void setUp() {
        AppConfig config = AppConfig.getInstance();
        config.ecgChannel = ChannelModes.EcgChannel.ECG_1;
        config.ecgSampleRate = 200;
        config.accelerateEnabled = true;
        config.accelerateRate = 25;
        ChannelMixer.getInstance().setMode(7);
        EcgSettings.getInstance().filterLowPass = false;
        // With the static instance cleared, getInstance builds a new controller, so no model,
        // writer or listener carries over from another test.
        ChartController.instance = null;
        controller = ChartController.getInstance();
        device = new Device();
        controller.attachDevice(device);
        device.startAcquisition();
    }

    /** The SDK's join of startWriting and setDisplayListener, through the model's public fields. */
    String startRecording(long id) {
        ChartModel model = controller.model;
        DisplayBuffer displayBuffer = model.displayConfig;
        displayBuffer.setSampleBuffer(model.dataBuffer.resultBuffer);
        // All five listeners point at the same recorder, so shown keeps one interleaved log across
        // every type.
        displayBuffer.listenerA = displayBuffer.listenerE = displayBuffer.listenerF = display;
        displayBuffer.listenerI = displayBuffer.listenerJ = display;
        model.writer = new DataWriter();
        model.writer.setSampleBuffer(model.dataBuffer.resultBuffer);
        model.writer.open();
        // The returned path is the base path plus the id plus ".MED"; id 7 gives ".../rec7.MED",
        // the name the test opens later.
        model.dataBuffer.start(id, tmp.getRoot() + "/rec");
        return tmp.getRoot() + "/rec" + id + ".MED";
    }

    /**
     * Returns the values of the logged entries whose type matches, in the order they arrived.
     */
    List<Object> shown(int type) {
        List<Object> values = new ArrayList<>();
        for (Object[] entry : shown) {
            if ((int) entry[1] == type) {
                values.add(entry[2]);
            }
        }
        return values;
    }

    /**
     * Collects what readRange reports; samples grows with each block, so it ends as all blocks
     * joined in order.
     */
    static class Reader extends MedFileReader {
        short[] samples = new short[0];
        final List<BeatRecord> beats = new ArrayList<>();
        int accSamples;
        final List<int[]> events = new ArrayList<>();

        public void onSample(short sample) {}
        public void onSampleBlock(short[] block) {
            samples = Arrays.copyOf(samples, samples.length + block.length);
            // Copies the new block into the tail that Arrays.copyOf has just added.
            System.arraycopy(block, 0, samples, samples.length - block.length, block.length);
        }
        public void onAccSample(short x, short y, short z) { accSamples++; }
        public void onBeat(BeatRecord beat) { beats.add(beat); }
        public void onEvent(int type, int cardiogramType, int start, int end, int flag) {
            // The last argument, flag, is dropped; each event keeps the four fields the assertions
            // compare.
            events.add(new int[]{type, cardiogramType, start, end});
        }
    }

    @Test
    public void tenSecondsOfEcgReachTheDisplayAndTheRecordFile() throws Exception {
        String path = startRecording(7);
        // Arrays.copyOf pads with zeros or cuts to 2000 samples, which is 10 s at the 200 Hz set
        // in setUp.
        short[] ecg = Arrays.copyOf(HeartRateAnalyzerTest.ecg(13, 160), 2000);
        for (int i = 0; i < ecg.length; i++) {
            // One sample per call, so each sample is its own package, followed by one
            // accelerometer reading and one status code.
            device.bufferSink.onEcgData(new short[]{ecg[i]});
            device.bufferSink.onAccSample((short) (i % 50), (short) 100, (short) 200);
            // the status code changes to 3 for half a second at 5 s
            device.bufferSink.onEvent(i >= 1000 && i < 1100 ? 3 : 0);
        }
        controller.model.stopWriting();
        // stopWriting closes the writer and clears the field.
        assertNull(controller.model.writer);

        // The recording starts with the first package after start, package 1.
        assertEquals(1L, shown.get(1)[0]);
        assertEquals(-16777215, shown.get(1)[1]);
        // Types 0 and 22 each get one entry per sample sent, 2000 in all.
        assertEquals(2000, shown(0).size());
        assertEquals(2000, shown(22).size());
        List<EcgResult> beats = new ArrayList<>();
        for (Object value : shown(23)) {
            // Type 23 entries with a null value carry no beat and are skipped.
            if (value != null) {
                beats.add((EcgResult) value);
            }
        }
        // one per R wave after the first
        assertEquals(12, beats.size());

        Reader reader = new Reader();
        reader.open(path);
        assertEquals(200, reader.header.markScale);
        // 2000 samples at 200 Hz give the 10 s duration.
        assertEquals(10, reader.duration);
        reader.readRange(0, 11);
        // The first sample arrived before package 1 opened the recording, so the file holds
        // samples 1 to 1999.
        assertArrayEquals(Arrays.copyOfRange(ecg, 1, 2000), reader.samples);
        assertEquals(2000, reader.accSamples);
        assertEquals(beats.size(), reader.beats.size());
        for (int b = 0; b < beats.size(); b++) {
            BeatRecord beat = reader.beats.get(b);
            // File positions count from the recording's first sample, one later than the display's
            // count.
            assertEquals(beats.get(b).position - 1, beat.position);
            assertEquals(beats.get(b).type, beat.type);
            // R waves 160 samples apart at 200 Hz are 800 ms apart.
            assertEquals(800, beat.interval);
        }
        // beats start 2 samples before the R waves at 20 + 160 k, counted from the recording's start
        assertEquals(180 - 2 - 1, reader.beats.get(0).position);
        // only the changes of the status code are events: to 3 and back to 0
        assertEquals(2, reader.events.size());
        // The change to 3 at sample 1000 is logged with start and end both 1000.
        assertArrayEquals(new int[]{24, 3, 1000, 1000}, reader.events.get(0));
        assertArrayEquals(new int[]{24, 0, 1100, 1100}, reader.events.get(1));
        assertTrue(reader.hasMarks());
        reader.close();
    }

    @Test
    public void filterSettingsApplyFromLoadSettingsOn() {
        ChartModel model = controller.model;
        model.displayConfig.setSampleBuffer(model.dataBuffer.resultBuffer);
        model.displayConfig.listenerA = display;
        // the 25 Hz low-pass, then inversion
        EcgSettings settings = EcgSettings.getInstance();
        settings.filterLowPass = true;
        short[] frame = new short[1];
        // The low-pass flag is set from the start, but it only takes effect at the loadSettings
        // call at i = 40. Inversion takes effect at i = 80.
        for (int i = 0; i < 120; i++) {
            if (i == 40) {
                model.dataBuffer.loadSettings();
            } else if (i == 80) {
                settings.filterLowPass = false;
                settings.invertSignal = true;
                model.dataBuffer.loadSettings();
            }
            // The signal alternates ±500 on each sample: 100 Hz at 200 Hz sampling, which a 25 Hz
            // low-pass nearly removes.
            frame[0] = (short) (i % 2 == 0 ? 500 : -500);
            device.bufferSink.onEcgData(frame.clone());
        }
        // EcgSettings is a singleton, so the flag is reset to keep inversion out of later tests.
        settings.invertSignal = false;
        List<Object> frames = shown(0);
        // Frame 38 comes before loadSettings and is unfiltered; frame 118 is even, so +500 is sent
        // and −500 is shown once inverted.
        assertEquals(500, ((short[]) frames.get(38))[0]);
        assertTrue(Math.abs(((short[]) frames.get(78))[0]) < 100);
        assertEquals(-500, ((short[]) frames.get(118))[0]);
    }

    @Test
    public void attachStopsThePreviousDeviceAndShutdownClosesTheRecording() throws Exception {
        Device second = new Device();
        second.startAcquisition();
        // attachDevice returns the new device, stops the old one and makes the model's data buffer
        // the new device's sink.
        assertSame(second, controller.attachDevice(second));
        assertFalse(device.streaming);
        assertTrue(second.streaming);
        assertSame(controller.model.dataBuffer, second.bufferSink);

        String path = startRecording(8);
        String[] saved = new String[1];
        // Records the path the writer reports once it has saved the file.
        controller.model.writer.setSampleListener(file -> saved[0] = file);
        for (int i = 0; i < 400; i++) {
            second.bufferSink.onEcgData(new short[]{(short) i});
        }
        // shutdown stops streaming, closes the writer, which reports the saved path, and detaches
        // the display.
        controller.shutdown();
        assertFalse(second.streaming);
        assertNull(controller.model.writer);
        assertEquals(path, saved[0]);
        // the display has left the buffer, and nothing more reaches the file
        int before = shown.size();
        second.bufferSink.onEcgData(new short[]{1});
        assertEquals(before, shown.size());
        Reader reader = new Reader();
        reader.open(path);
        reader.readRange(0, 3);
        // Of the 400 samples sent, the first precedes the recording, leaving 399. That is just
        // under 2 s at 200 Hz, and the duration is reported as 2.
        assertEquals(399, reader.samples.length);
        assertEquals(2, reader.duration);
        reader.close();
    }
}
