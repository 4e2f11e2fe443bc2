/*
 * Checks HeartRateAnalyzer end to end by feeding it synthetic ECG traces one sample at a time and
 * reading back what its listener passes on. The static ecg builder places R waves at chosen
 * spacings. analyzer() wires a listener that appends every callback to the three lists, and feed()
 * pushes a whole trace through onEcgSample. Traces fed one after another join end to end, so the
 * analyzer sees one continuous signal across calls.
 */
package com.calnenex.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartRateAnalyzerTest {

    /** A flat 200 Hz trace with a 1000-unit triangular R wave after each spacing in turn. */
    public static short[] ecg(int beats, int... spacings) {
        // The first peak is at sample 20, and the trace ends one full spacing after the last peak,
        // with the spacings cycling when there are fewer than beats. For ecg(10, 160) the peaks
        // are 20, 180 … 1460 and the length is 1620. Each peak is a seven-sample triangle 250,
        // 500, 750, 1000, 750, 500, 250, so the spacing used for the last beat must be at least 4.
        int[] peaks = new int[beats];
        int at = 20;
        for (int b = 0; b < beats; b++) {
            peaks[b] = at;
            at += spacings[b % spacings.length];
        }
        short[] samples = new short[at];
        for (int peak : peaks) {
            for (int d = -3; d <= 3; d++) {
                samples[peak + d] = (short) (1000 - 250 * Math.abs(d));
            }
        }
        return samples;
    }

    /**
     * The listener from analyzer() fills these lists; JUnit builds a new instance for each test,
     * so every test starts with them empty.
     */
    final List<int[]> results = new ArrayList<>();
    final List<int[]> afResults = new ArrayList<>();
    final List<double[]> accResults = new ArrayList<>();

    HeartRateAnalyzer analyzer() {
        HeartRateAnalyzer analyzer = new HeartRateAnalyzer();
        analyzer.setListener(new SignalListener() {
            @Override
            public void onAccResult(double[] accResult) {
                accResults.add(accResult);
            }

            @Override
            public void onBeatDetected(int[] ecgResult, int[] afResult) {
                results.add(ecgResult);
                afResults.add(afResult);
            }
        });
        return analyzer;
    }

    static void feed(HeartRateAnalyzer analyzer, short[] samples) {
        for (short sample : samples) {
            analyzer.onEcgSample(sample);
        }
    }

    int[] last(List<int[]> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void heartRateFromBeatSpacingAndActivityFromAcceleration() {
        HeartRateAnalyzer analyzer = analyzer();
        feed(analyzer, ecg(10, 160));
        // the first beat has no RR interval yet
        assertEquals(9, results.size());
        // At 200 samples a second, a 160-sample RR interval gives 60 × 200 / 160 = 75 beats a
        // minute; index 1 carries the interval itself.
        assertEquals(75, last(results)[0]);
        assertEquals(160, last(results)[1]);
        assertEquals(75, analyzer.heartRate);
        assertArrayEquals(new int[3], last(afResults));

        // a new rate starts the native detection again
        analyzer.setEcgSampleRate(200);
        results.clear();
        feed(analyzer, ecg(10, 120));
        assertEquals(9, results.size());
        // 60 × 200 / 120 = 100 beats a minute.
        assertEquals(100, last(results)[0]);

        for (int i = 0; i < 5; i++) {
            analyzer.onAccSample((short) 0, (short) 0, (short) 1000);
        }
        assertEquals(0, analyzer.accActivity);
        analyzer.onAccSample((short) 400, (short) 0, (short) 1000);
        assertEquals(1, analyzer.accActivity);
        assertEquals(6, accResults.size());
        // The sixth sample, the first with sideways movement, is the one that raises activity to
        // 1.
        assertEquals(1.0, accResults.get(5)[0], 0);

        assertNotEquals(0, analyzer.getVersion());
        // After release the analyzer still counts samples but reports no further beats.
        analyzer.release();
        assertEquals(0, analyzer.getVersion());
        results.clear();
        feed(analyzer, ecg(3, 160));
        assertTrue(results.isEmpty());
        // Every sample fed is counted, before and after release: ecg(10, 160) is 1620 samples,
        // ecg(10, 120) is 20 + 1200 = 1220 and ecg(3, 160) is 20 + 480 = 500.
        assertEquals(1620 + 1220 + 500, analyzer.ecgSampleCount);
    }

    @Test
    public void irregularIntervalsAreTaggedAf() {
        HeartRateAnalyzer analyzer = analyzer();
        feed(analyzer, ecg(8, 160));
        assertArrayEquals(new int[3], last(afResults));
        assertEquals(0, last(results)[6]);

        // Gaps alternating between 120 and 180 samples, after a run of even gaps, are what turn
        // the first AF flag to 1.
        feed(analyzer, ecg(12, 120, 180));
        assertEquals(1, last(afResults)[0]);
        assertEquals(12, last(results)[6]);
    }
}
