/*
 * Checks the integer and float moving averages: truncating integer division at each of two stages,
 * reset clearing the history, and the float average seeding its window from its first value.
 */
package com.calnenex.fps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MovingAverageTest {

    @Test
    public void intAverageTruncatesAndResetClearsHistory() {
        IntMovingAverage average = new IntMovingAverage();
        // 10/4 = 2 in the first stage, 2/4 = 0 in the second.
        assertEquals(0, average.update(10));
        for (int i = 0; i < 6; i++) {
            average.update(10);
        }
        // The eighth update of 10 is the first to give 10.
        assertEquals(10, average.update(10));
        average.reset();
        assertEquals(0, average.update(10));
    }

    @Test
    public void floatAverageStartsAtTheFirstValueAndHoldsAFractionalRate() {
        FloatMovingAverage average = new FloatMovingAverage(4);
        // The first value fills the window: 4 x 29.7 = 118.8, over 4 gives 29.
        assertEquals(29, average.update(29.7f));
        for (int i = 0; i < 200; i++) {
            average.update(29.7f);
        }
        // Once settled, 29.7 still truncates to 29.
        assertEquals(29, average.update(29.7f));
        // {29.7, 29.7, 29.7, 50} averages 34.775.
        assertEquals(34, average.update(50f));
    }
}
