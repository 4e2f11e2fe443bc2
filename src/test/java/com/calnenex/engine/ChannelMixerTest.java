/*
 * Checks the three-channel mixer: the shared instance passes channels through, and each of eight
 * modes reorders, inverts or zeroes channels within the ten-bit range.
 */
package com.calnenex.engine;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ChannelMixerTest {

    @Test
    public void sharedMixerPassesChannelsThrough() {
        short[] mixed = ChannelMixer.getInstance().mixChannels((short) 1, (short) 2, (short) 3);
        assertArrayEquals(new short[]{1, 2, 3}, mixed);
    }

    @Test
    public void eachModeReordersAndInvertsWithinTenBits() {
        // Inverting reflects within 0..1023: 0 -> 1023, 300 -> 723, 1023 -> 0.
        short[][] expected = {
                {300, 0, 0}, {1023, 300, 0}, {723, 1023, 0}, {0, 723, 0},
                {300, 1023, 1023}, {0, 723, 1023}, {300, 0, 0}, {0, 300, 1023}};
        // A fresh mixer, so these mode changes leave the shared instance alone.
        ChannelMixer mixer = new ChannelMixer();
        for (int mode = 0; mode < 8; mode++) {
            // Only the low three bits count, so mode + 8 selects the same mode.
            mixer.setMode(mode + 8);
            assertArrayEquals("mode " + mode, expected[mode],
                    mixer.mixChannels((short) 0, (short) 300, (short) 1023));
        }
        // The low three bits of -7 are 001, so it acts as mode 1; the out-of-range 1024 comes out
        // inverted as 1023, not -1.
        mixer.setMode(-7);
        assertArrayEquals(new short[]{1023, 300, 1023}, mixer.mixChannels((short) 0, (short) 300, (short) 1024));
    }
}
