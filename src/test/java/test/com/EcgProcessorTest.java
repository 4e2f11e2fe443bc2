/*
 * Tests EcgProcessor's static helpers in package test.com: filtering, conversion of timings from
 * samples to milliseconds, channel selection and beat or diagnosis labels. start(500) has to run
 * first so that the native library behind TestCallEcgActivity is loaded. The filter test passes
 * frames one at a time, so the filters keep state from call to call. The checks only apply after
 * ten samples, once that state has settled.
 */
package test.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallatec.browser.EcgResult;
import com.dallatec.analysis.model.EcgParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Under Robolectric although no Android class is used: a native library binds to one class loader
 * only, and the SDK's other users of TestCallEcgActivity run in Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class EcgProcessorTest {

    @Test
    public void notchRemovesHumOnlyWhenChosen() {
        EcgProcessor processor = EcgProcessor.getInstance();
        // Starts processing at 500 Hz and loads the native library, which isLoaded then confirms;
        // the filter calls below depend on both.
        processor.start(500);
        assertTrue(TestCallEcgActivity.isLoaded());
        for (int i = 0; i < 200; i++) {
            // A 50 Hz sine of amplitude 1000 around 2048, sampled at 500 Hz, repeats every 10
            // samples; for example, i = 5 gives sin(pi) = 0, so 2048.
            short hum = (short) Math.round(2048 + 1000 * Math.sin(2 * Math.PI * 50 * i / 500));
            short[] frame = {hum, hum, hum};
            // Notch mode NO and a null mode both return the frame unchanged.
            assertArrayEquals(frame, EcgProcessor.applyFilters(frame, TestCallEcgActivity.NotchMode.NO, false, false, false));
            assertArrayEquals(frame, EcgProcessor.applyFilters(frame, null, false, false, false));
            short[] notched = EcgProcessor.applyFilters(frame, TestCallEcgActivity.NotchMode._50HZ, false, false, false);
            // one 50 Hz period is 10 samples at 500 Hz
            if (i >= 10) {
                // Once a full period has passed, the 50 Hz notch brings channel 2 back to within 1
                // of the 2048 baseline.
                assertEquals(2048, notched[2], 1);
            }
            // The input alternates between 2048 + 500 and 2048 - 500 on every sample; the
            // smoothing option must pull it to within 100 of 2048.
            short[] steps = {(short) (i % 2 == 0 ? 2548 : 1548)};
            short[] smoothed = EcgProcessor.applyFilters(steps, TestCallEcgActivity.NotchMode.NO, true, false, false);
            if (i >= 10) {
                assertTrue(Math.abs(smoothed[0] - 2048) < 100);
            }
        }
    }

    @Test
    public void timingsChannelsAndLabels() {
        short[] raw = new short[25];
        raw[6] = 300;
        raw[10] = 100;
        raw[15] = 40;
        raw[19] = 100;
        raw[20] = 30;
        raw[21] = 20;
        EcgResult result = new EcgResult(0, 0, (short) 75, (short) 250, (short) 1, (short) 0);
        result.setRawValues(raw);
        EcgProcessor.fillTimingsScaled(result, 2, 500);
        EcgParams params = result.params;
        // At 500 Hz each sample is 2 ms, so raw[15] = 40 becomes 80 and the interval of 250
        // becomes 500 ms, the same factor scaleByRate(250, 500) shows below.
        assertEquals(80, params.time15);
        assertEquals(100, params.combinedTime);
        assertEquals(140, params.timeGap);
        assertEquals(500, params.intervalMs);
        assertEquals(400, params.amplitude6);
        assertEquals(-200, params.amplitude8);

        assertEquals(500, EcgProcessor.scaleByRate(250, 500));
        // With eight values it picks indexes 0, 1 and 6. A single value is copied into all three
        // channels, and two values give three zeros.
        assertArrayEquals(new short[] {1, 2, 7}, EcgProcessor.selectChannels(new short[] {1, 2, 3, 4, 5, 6, 7, 8}));
        assertArrayEquals(new short[] {9, 9, 9}, EcgProcessor.selectChannels(new short[] {9}));
        assertArrayEquals(new short[3], EcgProcessor.selectChannels(new short[] {1, 2}));

        // Beat code 0 has an empty label and 1 is "N"; the diagnosis codes map to fixed Chinese
        // labels.
        assertEquals("", EcgProcessor.getBeatCode(0));
        assertEquals("N", EcgProcessor.getBeatCode(1));
        assertEquals("房颤", EcgProcessor.getDiagnosisName(12));
        assertEquals("心动过缓", EcgProcessor.getDiagnosisName(16));
    }
}
