/*
 * Gives subclasses static readers for that layout, all working on a (data, index) pair with the
 * header at index and the payload from index + 2. readWaveform checks the exact length and
 * readStatus then scans the same pairs for lead-off; readRecord takes as many parameter pairs as
 * the length byte allows.
 */
package com.velraria.ecg.parser;

import com.velraria.ecg.protocol.SignBits;

/**
 * The byte layout of device packets. Byte 0 holds the packet's total length, the two header bytes
 * included, and byte 1 its type; the payload follows. Values spread over two bytes come in pairs,
 * high byte first:
 * <ul>
 * <li>a parameter pair holds two 7-bit groups, so bytes 7 and 104 give 7 * 128 + 104 = 1000;</li>
 * <li>a sample pair holds a lead-off flag in bit 7 and the sign in bit 6 of its first byte, then a
 * 13-bit magnitude: bits 0 to 5 of the first byte above the low 7 bits of the second.</li>
 * </ul>
 * A waveform packet of n samples is 2 + 2n bytes of sample pairs. A record packet is a run of
 * parameter pairs filling its length.
 */
public abstract class PacketUtils {

    public abstract short[] decode(byte[] data, int index);

    /**
     * True when the length byte at index states length and data holds that many bytes from index.
     */
    static boolean hasLength(byte[] data, int index, int length) {
        // Exact match only: a waveform of count samples is refused when its length byte states any
        // other size, even with data long enough.
        return (data[index] & 255) == length && index + length <= data.length;
    }

    /**
     * True when the length byte at index covers at least the two header bytes and data holds the
     * whole packet.
     */
    static boolean isValidPacket(byte[] data, int index) {
        int length = data[index] & 255;
        return length >= 2 && index + length <= data.length;
    }

    static int readParameter(byte high, byte low) {
        // Bit 7 of both bytes is dropped, so the largest value is 127 * 128 + 127 = 16383, which
        // fits a short.
        return (high & 127) << 7 | low & 127;
    }

    /**
     * For example, bytes 0x41 and 0x02 give -(1 * 128 + 2) = -130, and 0xC1 0x02 gives the same
     * value with the lead-off flag set.
     */
    static int readSample(byte high, byte low) {
        // MAGNITUDE_BITS drops the lead-off and sign bits, so the largest magnitude is 63 * 128 +
        // 127 = 8191 and the cast to short in readWaveform keeps every value.
        int magnitude = (high & SignBits.MAGNITUDE_BITS) << 7 | low & 127;
        return SampleSign.isNegative(high) ? -magnitude : magnitude;
    }

    /**
     * Reads count sample pairs from index + 2, or returns null unless the packet is exactly
     * 2 + 2 * count bytes long.
     */
    static short[] readWaveform(byte[] data, int index, int count) {
        if (!hasLength(data, index, 2 + count * 2))
            return null;
        short[] samples = new short[count];
        // Pair i starts at index + 2 + 2i, so sample 0 sits in bytes 2 and 3 of the packet.
        for (int i = 0; i < count; i++)
            samples[i] = (short) readSample(data[index + 2 + i * 2], data[index + 3 + i * 2]);
        return samples;
    }

    /**
     * True when any of the first count sample pairs has its lead-off flag set. The caller has
     * already read those pairs with readWaveform.
     */
    static boolean readStatus(byte[] data, int index, int count) {
        for (int i = 0; i < count; i++)
            if ((data[index + 2 + i * 2] & SignBits.LEAD_OFF_BIT) != 0)
                return true;
        return false;
    }

    /**
     * Reads the parameter pairs that fill the packet, so a length byte of 6 gives two values. A
     * packet with no whole pair gives null.
     */
    static short[] readRecord(byte[] data, int index) {
        if (!isValidPacket(data, index))
            return null;
        // A length byte of 7 gives (7 - 2) / 2 = 2 values and the odd last byte is ignored; 2 or 3
        // give 0 and so null.
        int count = ((data[index] & 255) - 2) / 2;
        if (count < 1)
            return null;
        short[] values = new short[count];
        for (int i = 0; i < count; i++)
            values[i] = (short) readParameter(data[index + 2 + i * 2], data[index + 3 + i * 2]);
        return values;
    }
}
