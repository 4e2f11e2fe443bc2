package com.calnenex.engine;

import com.calnenex.fps.IntMovingAverage;

/**
 * Maintains 3 filters and when fed 3 values, stores the filter values.
 */
public class FilterBank {
    /**
     * Filter for the first channel
     */
    public IntMovingAverage firstFilter;

    /**
     * Filter for the second channel
     */
    public IntMovingAverage secondFilter;

    /**
     * Filter for the third channel
     */
    public IntMovingAverage thirdFilter;

    /** The latest set of output values from processing */
    public short[] outputs;

    /** Constructor for the FilterBank */
    public FilterBank() {
        // Each channel has its own moving average, so the history of one channel never affects
        // another.
        firstFilter = new IntMovingAverage();
        secondFilter = new IntMovingAverage();
        thirdFilter = new IntMovingAverage();
        // The same outputs array is overwritten by every process call. Anyone holding a reference
        // sees later values.
        outputs = new short[3];
    }

    /**
     * Reset all three filters and fill the output array with 0.
     */
    private void reset() {
        // Clears each filter's history as well as the output values.
        firstFilter.reset();
        secondFilter.reset();
        thirdFilter.reset();
        for (int i = 0; i < outputs.length; i++) {
            outputs[i] = 0;
        }
    }

    /**
     * Takes three input values (one for each filter) and stores the three filtered values in outputs.
     * @param a input for the first filter
     * @param b input for the second filter
     * @param c input for the third filter
     */
    public void process(short a, short b, short c) {
        // The int result of update is narrowed to short, so values outside the short range wrap.
        outputs[0] = (short) firstFilter.update(a);
        outputs[1] = (short) secondFilter.update(b);
        outputs[2] = (short) thirdFilter.update(c);
    }

    /**
     * Get the current filter values.
     * @return The short array of output values
     */
    private short[] getOutputs() {
        return outputs;
    }

    /**
     * Takes an array with three input values (one for each filter) and returns an array with three short values (one from each filter).
     * @param array integer values to use as the input for the filters; should have 3 values
     * @return The short array of output values
     */
    private short[] processArray(short[] array) {
        // Expects input array containing values to update with; 1st output from first filter, 2nd output from second filter, and 3rd output from third filter
        process(array[0], array[1], array[2]);
        // Returns the shared outputs array, not a copy.
        return outputs;
    }
}
