/*
 * Pins MotionDetector's boundary cases with exact numbers: the share of buffered samples that must
 * deviate from the buffer's average at each level, and what setLevel and addAccSample do to the
 * buffer.
 */
package com.alvivel.detect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MotionDetectorTest {

    /**
     * Deviation here is relative to the sample: (150 - 105) / 150 = 30% and (105 - 100) / 100 =
     * 5%.
     */
    @Test
    public void midLevelNeedsTwoOfTenSamplesAboveFifteenPercent() {
        // MID with window 5: a 10-slot buffer, 15% deviation, 20% of the points.
        MotionDetector detector = new MotionDetector(Config.Level.MID, 5);
        for (int i = 0; i < 9; i++) {
            assertFalse(detector.addSample(100f));
        }
        // Average 105: the 150 deviates 30%, the 100s 5%, so 1 of 10 is 10%.
        assertFalse(detector.addSample(150f));
        // The buffer wraps: two 150s against average 110 make 2 of 10, which is 20%.
        assertTrue(detector.addSample(150f));
    }

    @Test
    public void levelChangeDropsHistoryAndAccSamplesUseTheMagnitude() {
        MotionDetector detector = new MotionDetector(Config.Level.MID, 5);
        // These are dropped by setLevel, so they play no part in the average of 104 below.
        detector.addSample(100f);
        detector.addSample(150f);
        // HIGH: a fresh 5-slot buffer, 10% deviation, 15% of the points.
        detector.setLevel(Config.Level.HIGH);
        // sqrt(60^2 + 80^2) = 100, alone in the new buffer.
        assertFalse(detector.addAccSample(60f, 80f, 0f));
        for (int i = 0; i < 4; i++) {
            assertFalse(detector.addAccSample(0f, 0f, 100f));
        }
        // 120 over average 104 deviates 13%: 1 of 5 is 20%, enough for HIGH.
        assertTrue(detector.addAccSample(0f, 120f, 0f));
    }
}
