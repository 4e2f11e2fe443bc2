/*
 * Checks how WaveformScale turns gain in mm/mV and paper speed in mm/s into pixel quantities,
 * using the screen's pixels per millimetre and the config's sample rate and count. It also checks
 * that the scale pushes samples-per-pixel into the DisplayOutput it was given. One scale object
 * runs through every assertion: starting values first, then gain steps, then speed steps, then a
 * value set directly. Each check therefore depends on the state the earlier steps left behind.
 */
package com.dallatec.browser;

import static org.junit.Assert.assertEquals;

import com.dallatec.chart.AppConfig;
import com.dallatec.chart.ScreenMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaveformScaleTest {

    @Test
    public void gainAndSpeedStepThroughTheirThreeValues() {
        ScreenMetrics metrics = ScreenMetrics.getInstance();
        double pxPerMmX = metrics.getPixelsPerMmX();
        double pxPerMmY = metrics.getPixelsPerMmY();
        AppConfig config = new AppConfig();
        config.sampleRate = 500;
        config.sampleCount = 250;
        DisplayOutput output = new DisplayOutput();
        WaveformScale scale = new WaveformScale(metrics, config, output);
        // 10 mm/mV and 25 mm/s to start.
        assertEquals(10 * pxPerMmY, scale.pixelsPerMillivolt, 1e-4);
        // samplesPerPixel is sampleRate × pixelsPerMillivolt / 1000, so at 500 Hz it is half of
        // pixelsPerMillivolt.
        assertEquals(500 * scale.pixelsPerMillivolt / 1000, output.samplesPerPixel, 1e-4);
        // sampleStep is sampleCount / speed / pixels per mm: 250 / 25 gives 10 samples per
        // millimetre, which is then divided by pxPerMmX.
        assertEquals(250 / 25.0 / pxPerMmX, scale.sampleStep, 1e-4);
        // timePerPixel is in milliseconds: 1000 / 25 gives 40 ms per millimetre, spread over
        // pxPerMmX pixels.
        assertEquals(1000 / (25 * pxPerMmX), scale.timePerPixel, 1e-6);
        // The sweep covers one second of paper: 25 mm at the horizontal density.
        assertEquals(25 * pxPerMmX, scale.getSweepWidth(), 1e-4);

        // Gain goes 10, 20 and stays; then 10, 5 and stays. The output follows each step.
        float[] gains = {20, 20, 10, 5, 5};
        // The first two passes step up and the last three step down. The repeated 20 and 5 in the
        // expected values show that each end holds when stepped past.
        for (int i = 0; i < gains.length; i++) {
            if (i < 2) {
                scale.increaseGain();
            } else {
                scale.decreaseGain();
            }
            assertEquals(gains[i] * pxPerMmY, scale.pixelsPerMillivolt, 1e-4);
            assertEquals(500 * scale.pixelsPerMillivolt / 1000, output.samplesPerPixel, 1e-4);
        }
        // Speed goes 25, 12.5 and stays; then 25, 50 and stays.
        float[] speeds = {12.5F, 12.5F, 25, 50, 50};
        // Same pattern as gain: two decreases, then three increases. The repeated 12.5 and 50 show
        // that speed also holds at its ends.
        for (int i = 0; i < speeds.length; i++) {
            if (i < 2) {
                scale.decreaseSpeed();
            } else {
                scale.increaseSpeed();
            }
            assertEquals(speeds[i] * pxPerMmX, scale.getSweepWidth(), 1e-4);
            assertEquals(250 / speeds[i] / pxPerMmX, scale.sampleStep, 1e-4);
        }

        // A value off the steps is taken as given and left by the steps.
        scale.setScale(7, 30);
        scale.increaseGain();
        scale.decreaseSpeed();
        assertEquals(7 * pxPerMmY, scale.pixelsPerMillivolt, 1e-4);
        assertEquals(30 * pxPerMmX, scale.getSweepWidth(), 1e-4);
    }
}
