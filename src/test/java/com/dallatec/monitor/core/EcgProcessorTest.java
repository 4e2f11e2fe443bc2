/*
 * Checks EcgProcessor by pushing synthetic ECG samples from HeartRateAnalyzerTest.ecg straight
 * into its algorithm, and by collecting what reaches an anonymous Listener in the beats and
 * accData fields. One test walks one processor through several steps in a set order: steady beats,
 * acceleration data, an accepted and a rejected acceleration rate, then a restart followed by
 * fresh beats. A second test checks the static 10-bit wrap of acceleration samples.
 */
package com.dallatec.monitor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnenex.process.HeartRateAnalyzerTest;
import com.dallatec.browser.EcgResult;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcgProcessorTest {

    final List<EcgResult> beats = new ArrayList<>();
    final List<double[]> accData = new ArrayList<>();

    /**
     * Calls processor.algorithm.onEcgSample directly for each sample, so any beats are delivered
     * on this thread before feed returns.
     */
    static void feed(EcgProcessor processor, short[] samples) {
        for (short sample : samples) {
            processor.algorithm.onEcgSample(sample);
        }
    }

    @Test
    public void beatsReachTheListenerWithIntervalsInMilliseconds() throws Exception {
        EcgProcessor processor = new EcgProcessor();
        processor.listener = new EcgProcessor.Listener() {
            @Override
            public void onAccData(double[] data) {
                accData.add(data);
            }

            @Override
            public void onBeat(EcgResult result, int[] afData) {
                beats.add(result);
            }
        };
        feed(processor, HeartRateAnalyzerTest.ecg(10, 160));
        assertEquals(9, beats.size());
        EcgResult beat = beats.get(8);
        assertEquals(160, beat.interval);
        // An interval of 160 samples reported as 800 ms means 5 ms per sample, and 60000 / 800 =
        // 75 matches heartRate; the 120-sample run after the restart gives 600 ms by the same
        // factor.
        assertEquals(800, beat.params.intervalMs);
        assertEquals(75, beat.heartRate);
        assertEquals(75, beat.rawValues[1]);
        assertEquals(1, beat.type);
        // steady beats of about 1 mV give a rate
        assertTrue(beat.rateAvailable);
        assertEquals(160, beat.rate);

        processor.setAccSampleRate(50);
        processor.feedAccData((short) 10, (short) 20, (short) 30);
        assertEquals(1, accData.size());
        try {
            // Rate 50 is accepted, while 7 must make setAccSampleRate throw; any exception type
            // passes.
            processor.setAccSampleRate(7);
            fail();
        } catch (Exception expected) {
        }

        processor.restart();
        // After restart the processor must still be the algorithm's listener, or the beats fed
        // below would never reach the test.
        assertSame(processor, processor.algorithm.listener);
        beats.clear();
        feed(processor, HeartRateAnalyzerTest.ecg(3, 120));
        assertEquals(2, beats.size());
        assertEquals(600, beats.get(1).params.intervalMs);
        // With only two beats since the restart, no rate is reported, unlike the nine steady beats
        // above.
        assertFalse(beats.get(1).rateAvailable);
    }

    @Test
    public void accSamplesWrapTo10Bits() {
        // The results match (value + 512) mod 1024: 0 gives 512, -512 gives 0, and 600 gives 1112
        // - 1024 = 88.
        assertEquals(512, EcgProcessor.wrapTo10Bit((short) 0));
        assertEquals(0, EcgProcessor.wrapTo10Bit((short) -512));
        assertEquals(88, EcgProcessor.wrapTo10Bit((short) 600));
    }
}
