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
        AppConfig config = new AppConfig();
        config.ecgChannel = ChannelModes.EcgChannel.ECG_3;
        config.ecgSampleRate = 200;
        config.accelerateRate = 25;
        EcgChannelManager manager = new EcgChannelManager();
        manager.setMonitor(config);
        manager.setProcessor(config);
        List<EcgResult> beats = new ArrayList<>();
        manager.processor.listener = new EcgProcessor.Listener() {
            public void onAccData(double[] accData) {}
            public void onBeat(EcgResult result, int[] afData) {
                if (result != null) {
                    beats.add(result);
                }
            }
        };
        short[] ecg = HeartRateAnalyzerTest.ecg(13, 160);
        for (short value : ecg) {
            short[] frame = {value, 0, (short) -value};
            manager.processor.process(frame);
            manager.monitor.onEcgData(frame);
        }
        // one beat per R wave after the first, two samples before it
        assertEquals(12, beats.size());
        assertEquals(180 - 2, beats.get(0).position);
        // the monitor keeps the three-channel frames under the ECG_3 type, and the same beats
        int[] counts = new int[24];
        manager.monitor.resultBuffer.readAll((packageNumber, type, value) -> {
            if (type >= 0 && type < 24 && (type != 23 || value != null)) {
                counts[type]++;
            }
        });
        assertEquals(ecg.length, counts[1]);
        assertEquals(12, counts[23]);
    }
}
