/*
 * PacketUtils and SampleSign mask with these; together the three masks cover all eight bits of a
 * byte, without overlap.
 */
package com.velraria.ecg.protocol;

/**
 * Bit layout of the signed values in device packets. A sample's first byte and each packed small
 * value carry the sign in bit 6 and the magnitude below it. Bit 7 of a sample's first byte marks
 * a lead that has lost contact.
 */
public interface SignBits {

    int SIGN_BIT = 0x40;

    int MAGNITUDE_BITS = 0x3F;

    int LEAD_OFF_BIT = 0x80;
}
