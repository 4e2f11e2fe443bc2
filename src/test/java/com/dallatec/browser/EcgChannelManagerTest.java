/*
 * Sets up an eight-channel 500 Hz monitor and processor from one config and feeds both the same
 * frames, with the test trace on lead II. It then checks the beats heard by the processor's
 * listener against the results the monitor buffers. Each frame goes to the processor and then to
 * the monitor, so both see the full trace.
 */
package com.dallatec.browser;

import static org.junit.Assert.assertEquals;

import com.calnenex.process.HeartRateAnalyzerTest;
import com.dallatec.chart.AppConfig;
import com.dallatec.monitor.core.EcgProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Under Robolectric, where the SDK's other users of the native stand-ins load them.
 */
@RunWith(RobolectricTestRunner.class)
public class EcgChannelManagerTest {

    @Test
    public void monitorAndProcessorWorkToTheGivenSettings() {
        // 8 channels at 500 Hz, not the analyser's default 200 Hz
        AppConfig config = new AppConfig();
        config.ecgChannel = ChannelModes.EcgChannel.ECG_8;
        config.ecgSampleRate = 500;
        config.accelerateRate = 25;
        EcgChannelManager manager = new EcgChannelManager();
        manager.setMonitor(config);
        manager.setProcessor(config);
        List<EcgResult> beats = new ArrayList<>();
        // Null results from the processor are dropped, so only real beats are counted.
        manager.processor.listener = new EcgProcessor.Listener() {
            public void onAccData(double[] accData) {}
            public void onBeat(EcgResult result, int[] afData) {
                if (result != null) {
                    beats.add(result);
                }
            }
        };
        // R waves 375 samples apart on lead II: 80/min at 500 Hz
        short[] ecg = HeartRateAnalyzerTest.ecg(13, 375);
        for (short value : ecg) {
            short[] frame = new short[8];
            // Index 1 is lead II; the other seven channels stay flat.
            frame[1] = value;
            manager.processor.process(frame);
            manager.monitor.onEcgData(frame);
        }
        // one beat per R wave after the first, two samples before it
        assertEquals(12, beats.size());
        // The second R wave is at 20 + 375 = 395, and its beat is placed two samples earlier.
        assertEquals(395 - 2, beats.get(0).position);
        assertEquals(80, beats.get(0).heartRate);
        // the monitor keeps the eight-channel frames under the ECG_8 type, and the same beats
        int[] frames = new int[1];
        List<EcgResult> monitorBeats = new ArrayList<>();
        // Type 2 entries are the raw frames, one per frame fed; type 23 entries that carry a value
        // are the beat results.
        manager.monitor.resultBuffer.readAll((packageNumber, type, value) -> {
            if (type == 2) {
                frames[0]++;
            } else if (type == 23 && value != null) {
                monitorBeats.add((EcgResult) value);
            }
        });
        assertEquals(ecg.length, frames[0]);
        assertEquals(12, monitorBeats.size());
        assertEquals(80, monitorBeats.get(11).heartRate);
    }
}
