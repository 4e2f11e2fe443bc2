/*
 * Tests SignBits.SIGN_BIT in one byte; PacketUtils.readSample uses it to decide whether to negate
 * a sample's magnitude.
 */
package com.velraria.ecg.parser;

import com.velraria.ecg.protocol.SignBits;

/**
 * Reads the sign bit of a packed value.
 */
public final class SampleSign {

    /**
     * Only bit 6 counts, so 0x45 is negative and 0x85, whose bit 6 is clear, is not.
     */
    public static boolean isNegative(byte value) {
        return (value & SignBits.SIGN_BIT) != 0;
    }
}
