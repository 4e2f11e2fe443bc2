/*
 * Wraps a sample array that callers set and read directly; an index outside the array throws
 * ArrayIndexOutOfBoundsException.
 */
package com.dallatec.browser;

/**
 * One channel's samples as shown, one sample for each pixel column.
 */
public final class ChannelData {

    public short[] samples;

    public final short getSample(int index) {
        return this.samples[index];
    }
}
