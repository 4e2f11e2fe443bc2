/*
 * Smooths samples with one IntMovingAverage per frame position, plus a separate average for lone
 * samples. addSamples and filter share the channel averages, which grow when a wider frame
 * arrives. Priming with addSamples therefore shifts what filter returns next. reset clears every
 * history but keeps the channel count.
 */
package com.dallatec.protocol.data;

import com.calnenex.fps.IntMovingAverage;

/**
 * Smooths device samples with a moving average per channel. Frames and single samples keep
 * separate histories.
 */
public final class EcgFilter {

    public String version = "1.0";

    /**
     * Starts empty and never shrinks, so a narrower frame uses only the first averages.
     */
    private IntMovingAverage[] channels = new IntMovingAverage[0];
    private final IntMovingAverage single = new IntMovingAverage();

    /**
     * Feeds the samples into the channel histories without giving output.
     */
    public final void addSamples(short[] samples) {
        IntMovingAverage[] filters = filtersFor(samples.length);
        for (int i = 0; i < samples.length; i++)
            filters[i].update(samples[i]);
    }

    /**
     * Returns a new frame; the one passed in is left as it is.
     */
    public final short[] filter(short[] frame) {
        IntMovingAverage[] filters = filtersFor(frame.length);
        short[] out = new short[frame.length];
        for (int i = 0; i < frame.length; i++)
            out[i] = (short) filters[i].update(frame[i]);
        return out;
    }

    public final int filterSample(short sample) {
        return single.update(sample);
    }

    public final void reset() {
        for (IntMovingAverage filter : channels)
            filter.reset();
        single.reset();
    }

    /**
     * A wider frame adds channels with empty histories.
     */
    private IntMovingAverage[] filtersFor(int count) {
        if (channels.length < count) {
            IntMovingAverage[] grown = new IntMovingAverage[count];
            // Existing averages are carried over: widening from 3 to 8 keeps the first 3 histories
            // and starts 5 new ones.
            System.arraycopy(channels, 0, grown, 0, channels.length);
            for (int i = channels.length; i < count; i++)
                grown[i] = new IntMovingAverage();
            channels = grown;
        }
        return channels;
    }
}
