/*
 * Feeds hand-built packets to PacketDecoder.decode and compares the shorts it returns. Each packet
 * starts with its total length and a type byte, and the type picks the layout. decode returns null
 * when the length byte doesn't match the type's size, the array is too short or the type is
 * unknown. The waveform types 0, 1 and 2 also report a lead-off status to decoder.listener once
 * per packet.
 */
package com.velraria.ecg.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PacketDecoderTest {
    private final PacketDecoder decoder = new PacketDecoder();
    private final List<Boolean> status = new ArrayList<>();

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    private short[] decode(int... values) {
        // Always decodes from index 0; the offset form is tested separately at the end of
        // fixedLayoutsGiveTheValuesTheirCommentsState.
        return decoder.decode(bytes(values), 0);
    }

    private static void assertValues(short[] actual, int... expected) {
        short[] values = new short[expected.length];
        for (int i = 0; i < expected.length; i++) values[i] = (short) expected[i];
        assertArrayEquals(values, actual);
    }

    @Test
    public void waveformPacketsGiveSamplesAndReportLeadOffOnce() {
        decoder.listener = status::add;
        // Sign in bit 6 and lead-off in bit 7 of the first byte: 0xC1 0x02 is -130 with a lost lead.
        assertValues(decode(4, 0, 0xC1, 2), -130);
        // Type 1 reads three samples but only the first one's lead-off bit.
        assertValues(decode(8, 1, 0, 1, 0x80, 2, 0x3F, 0x7F), 1, 2, 8191);
        // A failed read still reports once, with false.
        assertNull(decode(4, 0, 1));
        assertNull(decode(8, 2, 0, 1, 0, 2, 0, 3));
        assertEquals("[true, false, false, false]", status.toString());
        // Other types do not report.
        decode(3, 9, 0);
        assertEquals(4, status.size());
    }

    @Test
    public void fixedLayoutsGiveTheValuesTheirCommentsState() {
        // Seven-bit pairs: 7 << 7 | 104 = 896 + 104 = 1000, and the pair 0, 5 gives 5.
        assertValues(decode(6, 3, 7, 104, 0, 5), 1000, 5);
        // Type 4 takes its first byte as a signed value, then one seven-bit pair.
        assertValues(decode(5, 4, -3, 7, 104), -3, 1000);
        // After a plain first byte, type 6 reads pairs of bytes with a sign in bit 6, so 0x41, 2
        // gives -130.
        assertValues(decode(11, 6, 2, 0, 9, 0x41, 2, 0, 3, 0, 4), 2, 9, -130, 3, 4);
        // Type 7 passes its six bytes through as signed values; these are the six values
        // EcgConfig.applyConfig takes.
        assertValues(decode(8, 7, 1, 4, 1, 0x12, 1, -7), 1, 4, 1, 18, 1, -7);
        assertValues(decode(3, 9, 55), 1);
        // Bit 7 of each byte is masked off, so 0xFF gives 127 and 0x85 gives 5.
        assertValues(decode(5, 11, 0xFF, 0x85, 3), 127, 5, 3);
        // Pairs: 0, 1 gives 1; 0x40, 2 gives -2 (sign in bit 6); 1, 0 gives 128.
        assertValues(decode(8, 14, 0, 1, 0x40, 2, 1, 0), 1, -2, 128);
        // The last byte is split into two fields: 0xF3 gives its low four bits, 3, and bits 4 to
        // 6, 7.
        assertValues(decode(7, 19, 1, 2, -3, 4, 0xF3), 1, 2, -3, 4, 3, 7);
        // Three seven-bit bytes combine as 1 << 14 | 2 << 7 | 3 = 16384 + 256 + 3 = 16643.
        assertValues(decode(5, 21, 1, 2, 3), 16643);
        assertValues(decode(3, 24, -5), -5);
        // The low seven bits of each byte are kept, so 0x81 gives 1 and 0xFF gives 127.
        assertValues(decode(8, 27, 0x81, 2, 3, 4, 5, 0xFF), 1, 2, 3, 4, 5, 127);
        // The length byte of type 18 gives the count of unsigned bytes, also away from index 0.
        assertArrayEquals(new short[]{86, 200}, decoder.decode(bytes(9, 9, 4, 18, 'V', 200), 2));
    }

    /** A packet of length bytes that starts with head and is zero after it. */
    private static int[] packet(int length, int... head) {
        return Arrays.copyOf(head, length);
    }

    @Test
    public void sweepLayoutsClampOnlyNegatedValues() {
        // Type 25 with layout byte 0 and length 23 gives 23 - 3 = 20 values. 0x45 has its sign bit
        // set and magnitude 5, giving -5; 0x55 comes out as 0; 0x3F gives 63.
        short[] values = decode(packet(23, 23, 25, 0, 0x45, 0x55, 0x3F));
        assertEquals(20, values.length);
        assertValues(Arrays.copyOf(values, 3), -5, 0, 63);

        // Layout 1 adds a rate pair at bytes 23 and 24 (7, 104 gives 1000) and twelve signed bytes
        // at 25 to 36. That makes 20 + 1 + 12 = 33 values.
        int[] rated = packet(37, 37, 25, 1, 0x45);
        rated[23] = 7;
        rated[24] = 104;
        rated[25] = -9;
        rated[36] = 12;
        values = decode(rated);
        assertEquals(33, values.length);
        assertValues(new short[]{values[0], values[20], values[21], values[32]}, -5, 1000, -9, 12);
        // A rate outside 800..1200 falls back to 1000; length 25 gives 21 values.
        values = decode(packet(25, 25, 25, 1));
        assertEquals(21, values.length);
        assertEquals(1000, values[20]);
        // Layout 1 with length 30 is refused, because it has neither the short form of 25 bytes
        // nor the full form of 37.
        assertNull(decode(packet(30, 30, 25, 1)));

        // As in layout 0, the sign is bit 6 and the magnitude the six bits below it.
        values = decode(packet(53, 53, 25, 2, 0x45, 0x85, 0x05));
        assertEquals(50, values.length);
        assertValues(Arrays.copyOf(values, 3), -5, 5, 5);
    }

    @Test
    public void shortOrUnknownPacketsGiveNull() {
        // Each case here either claims more bytes than it holds, gives a length that doesn't fit
        // the type, or uses a type byte that has no layout.
        assertNull(decode(5, 4, 1));
        assertNull(decode(8, 7, 1, 2, 3));
        // The length byte must match the type's size.
        assertNull(decode(6, 4, 1, 2, 3, 4));
        assertNull(decode(2, 18));
        assertNull(decode(1, 24, 5));
        assertNull(decode(3, 25, 3));
        assertNull(decode(23, 25, 0));
        assertNull(decode(2, 5));
        assertNull(decode(3, 12, 1));
        assertNull(decode(3, 17, 1));
        assertNull(decode(3, 40, 1));
    }
}
