/*
 * Checks the per-channel two-stage smoothing filters, a plain bank and one that works around
 * mid-scale; the expected values show outputs climbing toward a constant input and settling on it.
 */
package com.calnenex.engine;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FilterBankTest {

    @Test
    public void eachChannelIsSmoothedTwiceOnItsOwn() {
        FilterBank bank = new FilterBank();
        // Each row is one call; by the seventh call every channel equals its input and stays
        // there.
        short[][] expected = {{6, 12, -2}, {18, 37, -7}, {37, 75, -15}, {62, 125, -25},
                {81, 162, -32}, {93, 187, -37}, {100, 200, -40}, {100, 200, -40}};
        // First stage 100/4 = 25, second stage 25/4 = 6; division truncates toward zero.
        for (short[] outputs : expected) {
            bank.process((short) 100, (short) 200, (short) -40);
            assertArrayEquals(outputs, bank.outputs);
        }
    }

    @Test
    public void offsetBankFiltersAroundMidScaleAndShiftsBack() {
        OffsetFilterBank bank = new OffsetFilterBank();
        bank.process((short) 100, (short) 700, (short) 1023);
        // 100 enters as 612: 612/4/4 = 38, and 38 - 512 wraps to 550.
        assertArrayEquals(new short[]{550, 523, 543}, bank.outputs);
        // Seven identical inputs in all bring every channel back to its input.
        for (int i = 0; i < 6; i++) {
            bank.process((short) 100, (short) 700, (short) 1023);
        }
        assertArrayEquals(new short[]{100, 700, 1023}, bank.outputs);
    }
}
