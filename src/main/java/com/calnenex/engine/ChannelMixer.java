package com.calnenex.engine;

/**
 * Reorders and optionally inverts three 10-bit channel samples
 * according to the current mode.
 */
public final class ChannelMixer {
    /**
     * The shared instance starts in mode 7, which passes all three samples through unchanged.
     */
    static ChannelMixer INSTANCE = new ChannelMixer();
    private static final short MASK_10BIT = 0x3ff;
    int mode = 0;

    public static ChannelMixer getInstance() {
        return INSTANCE;
    }

    ChannelMixer() {
        setMode(7);
    }

    /**
     * Creates a channel mixer with the specified mode.
     * @param mode the desired mixing mode.
     */
    private ChannelMixer(int mode) {
        setMode(mode);
    }

    /**
     * Sets the mixing mode.
     * @param mode the desired mixing mode.
     */
    public final void setMode(int mode) {
        // Only the low three bits are kept, so mode is always 0 to 7. For example, setMode(9)
        // gives 1 and setMode(-1) gives 7.
        this.mode = (mode & 0x7);
    }

    /**
     * @return the current mixing mode.
     */
    private int getMode() {
        return this.mode;
    }

    /**
     * Mixes the channels in the order specified by the current mode.
     *
     * @param sample1 the first channel sample
     * @param sample2 the second channel sample
     * @param sample3 the third channel sample
     * @return The reordered shorts.
     */
    public final short[] mixChannels(short sample1, short sample2, short sample3) {
        // Each call returns a fresh array, so callers may keep it.
        short[] mixedSamples = new short[3];

        // Each mode fixes the output order and which outputs are inverted. Modes 0 and 6 give the
        // same result.
        switch (this.mode) {
            case 0:
                mixedSamples[0] = sample2;
                mixedSamples[1] = sample1;
                mixedSamples[2] = invertSample(sample3);
                break;
            case 1:
                mixedSamples[0] = invertSample(sample1);
                mixedSamples[1] = sample2;
                mixedSamples[2] = invertSample(sample3);
                break;
            case 2:
                mixedSamples[0] = invertSample(sample2);
                mixedSamples[1] = invertSample(sample1);
                mixedSamples[2] = invertSample(sample3);
                break;
            case 3:
                mixedSamples[0] = sample1;
                mixedSamples[1] = invertSample(sample2);
                mixedSamples[2] = invertSample(sample3);
                break;
            case 4:
                mixedSamples[0] = sample2;
                mixedSamples[1] = invertSample(sample1);
                mixedSamples[2] = sample3;
                break;
            case 5:
                mixedSamples[0] = sample1;
                mixedSamples[1] = invertSample(sample2);
                mixedSamples[2] = sample3;
                break;
            case 6:
                mixedSamples[0] = sample2;
                mixedSamples[1] = sample1;
                mixedSamples[2] = invertSample(sample3);
                break;
            case 7:
                mixedSamples[0] = sample1;
                mixedSamples[1] = sample2;
                mixedSamples[2] = sample3;
                break;
            default:
                mixedSamples[0] = sample1;
                mixedSamples[1] = sample2;
                mixedSamples[2] = sample3;
        }

        return mixedSamples;
    }

    /**
     * Inverts a 10 bit short.
     *
     * @param sample a 10 bit value to invert.
     * @return The 10-bit inverse of the input value.
     */
    private static short invertSample(short sample) {
        // Reflects the value within the 10-bit range: 0 becomes 1023, 300 becomes 723 and 1023
        // becomes 0. Out-of-range input wraps through the mask, so 1024 gives 1023.
        return (short) ((0x3ff - sample) & MASK_10BIT);
    }
}
