/*
 * Decodes one device packet that starts at index into an array of shorts, choosing the layout from
 * the type byte at index + 1. For variable-size types, the byte at index serves as the packet
 * length. Waveform types hand off to the readWaveform and readStatus helpers and then report the
 * status flag to the listener. Fixed-size types check the byte count with hasLength and the packet
 * with isValidPacket, then copy or combine bytes by position. A null result means the type is
 * unknown or ignored, or the packet failed a check.
 */
package com.velraria.ecg.parser;

import com.velraria.ecg.protocol.SignBits;

public final class PacketDecoder extends PacketUtils implements SignBits {

    /**
     * Receives onStatus at the end of decode for waveform types only; while null, no status is
     * reported.
     */
    public DecoderListener listener;

    private void setListener(DecoderListener listener) {

        this.listener = listener;
    }

    /**
     * True when index and count are non-negative and at least count bytes remain from index to the
     * end. For example, a 10-byte array with index 7 fits 3 but not 4. Subtracting index from the
     * length, rather than adding count to index, avoids int overflow for large counts.
     */
    private static boolean fits(byte[] data, int index, int count) {

        return index >= 0 && count >= 0 && data.length - index >= count;
    }

    /**
     * Reads data[index + 1] before any length check, so at least two bytes must exist from index.
     * Types 5, 12, 13, anything above 31 or negative, and types 16 to 31 without an inner case all
     * return null.
     */
    @Override
    public final short[] decode(byte[] data, int index) {

        short[] result = null;
        // Stays false when readWaveform fails, and that false is still reported to the listener.
        boolean signalLost = false;
        boolean waveform = false;

        switch (data[index + 1]) {

            case 0: {

                waveform = true;
                // The third argument differs per type (1, 3, 8, 100), and readStatus gets its own
                // count.
                result = readWaveform(data, index, 1);
                if (result != null)
                    signalLost = readStatus(data, index, 1);

                break;
            }

            case 1: {

                waveform = true;
                result = readWaveform(data, index, 3);
                if (result != null)
                    signalLost = readStatus(data, index, 1);

                break;
            }

            case 2: {

                waveform = true;
                result = readWaveform(data, index, 8);
                if (result != null)
                    signalLost = readStatus(data, index, 1);

                break;
            }

            case 3: {

                // Types 3 and 10 are both handed whole to readRecord, which alone decides the
                // result.
                result = readRecord(data, index);

                break;
            }

            case 4: {

                // Five bytes: a signed byte at index + 2, then a value that readParameter builds
                // from the next two bytes.
                if (hasLength(data, index, 5) && isValidPacket(data, index)) {

                    result = new short[2];
                    result[0] = data[index + 2];
                    result[1] = (short) readParameter(data[index + 3], data[index + 4]);

                }

                break;
            }

            // Type 5 is accepted but never decoded, so it always yields null.
            case 5: {
                break;
            }

            case 6: {

                // Eleven bytes: the same first two values as type 4, followed by three readSample
                // values from the byte pairs at offsets 5-6, 7-8 and 9-10.
                if (hasLength(data, index, 11) && isValidPacket(data, index)) {

                    result = new short[5];
                    result[0] = data[index + 2];
                    result[1] = (short) readParameter(data[index + 3], data[index + 4]);
                    int offset = index + 5;
                    for (int i = 0; i < 3; i++)
                        result[i + 2] = (short) readSample(data[offset + i * 2], data[offset + i * 2 + 1]);

                }

                break;
            }

            case 7: {

                // The six bytes after the type are copied with sign extension, so bytes above 127
                // become negative shorts.
                if (hasLength(data, index, 8) && isValidPacket(data, index)) {
                    int offset = index + 2;
                    result = new short[6];
                    for (int i = 0; i < result.length; i++)
                        result[i] = data[offset + i];
                }

                break;
            }

            case 8: {

                waveform = true;
                result = readWaveform(data, index, 100);
                if (result != null)
                    signalLost = readStatus(data, index, 100);

                break;
            }

            case 9: {

                // A valid three-byte packet always yields {1}; its third byte is not read.
                if (hasLength(data, index, 3) && isValidPacket(data, index)) {

                    result = new short[1];
                    result[0] = 1;

                }

                break;
            }

            case 10: {

                result = readRecord(data, index);

                break;
            }

            case 11: {

                if (hasLength(data, index, 5) && isValidPacket(data, index)) {

                    result = new short[3];
                    // Bit 7 of each byte is dropped, leaving three values in the range 0 to 127.
                    result[0] = (short) (data[index + 2] & 127);
                    result[1] = (short) (data[index + 3] & 127);
                    result[2] = (short) (data[index + 4] & 127);

                }

                break;
            }

            case 14: {

                // Eight bytes: three readSample values from the byte pairs at offsets 2-3, 4-5 and
                // 6-7.
                if (hasLength(data, index, 8) && isValidPacket(data, index)) {

                    int offset = index + 2;
                    result = new short[3];
                    for (int i = 0; i < 3; i++)
                        result[i] = (short) readSample(data[offset + i * 2],
                                data[offset + i * 2 + 1]);

                }

                break;
            }

            case 15: {

                // Type 15 passes 8 to both helpers, whereas type 2 passes 8 only to readWaveform.
                waveform = true;
                result = readWaveform(data, index, 8);
                if (result != null)
                    signalLost = readStatus(data, index, 8);

                break;
            }

            default: {

                // Types 16..31 share one validity check before being parsed.
                if (data[index + 1] >= 16 && data[index + 1] <= 31)
                    if (isValidPacket(data, index)) {

                        switch (data[index + 1]) {
                            case 18: {

                                // The first byte is read as an unsigned total length, and the
                                // index and type bytes are subtracted from it. A first byte of 6
                                // yields four values from index + 2 to index + 5, and a first byte
                                // of 2 or less yields null.
                                int length = (data[index] & 255) - 2;
                                if (length > 0 && fits(data, index, length + 2)) {

                                    result = new short[length];
                                    for (int i = 0; i < length; i++)
                                        result[i] = (short) (data[index + 2 + i] & 255);

                                }

                                break;
                            }

                            case 19: {

                                // Byte 6 carries two fields, bits 0-1 in result[4] and bits 4-6 in
                                // result[5]; for example, 0x53 gives 3 and 5.
                                if (hasLength(data, index, 7)) {

                                    result = new short[6];
                                    result[0] = data[index + 2];
                                    result[1] = data[index + 3];
                                    result[2] = data[index + 4];
                                    result[3] = data[index + 5];
                                    result[4] = (short) (data[index + 6] & 3);
                                    result[5] = (short) (data[index + 6] >> 4 & 7);

                                }

                                break;
                            }

                            case 21: {

                                if (hasLength(data, index, 5)) {

                                    // Three 7-bit groups packed into one value
                                    result = new short[1];
                                    // For the bytes 0x01, 0x02, 0x03 the value is 16384 + 256 + 3
                                    // = 16643. The short cast keeps only the low 16 bits of the
                                    // result, which can be up to 21 bits.
                                    result[0] = (short) ((data[index + 2] & 127) << 14
                                                    | (data[index + 3] & 127) << 7 |
                                                    data[index + 4] & 127);

                                }

                                break;
                            }

                            case 23: {

                                // Six raw signed bytes taken from index + 2 to index + 7.
                                if (hasLength(data, index, 8)) {

                                    result = new short[6];
                                    result[0] = data[index + 2];
                                    result[1] = data[index + 3];
                                    result[2] = data[index + 4];
                                    result[3] = data[index + 5];
                                    result[4] = data[index + 6];
                                    result[5] = data[index + 7];

                                }

                                break;
                            }

                            case 24: {

                                // Types 24, 29 and 31 decode identically, to one signed byte from
                                // index + 2.
                                if (hasLength(data, index, 3)) {

                                    result = new short[1];
                                    result[0] = data[index + 2];

                                }

                                break;
                            }

                            case 25: {

                                // The layout byte at index + 2 must exist before it is read, and
                                // an unknown layout leaves result null.
                                if (!fits(data, index, 3))
                                    break;

                                switch (data[index + 2]) {
                                    case 0: {

                                        // Layout 0 needs 23 bytes from index: the length, type and
                                        // layout bytes plus 20 value bytes.
                                        if (!fits(data, index, 23))
                                            break;

                                        // Signed values; magnitudes beyond 20 become 0
                                        result = new short[20];
                                        for (int i = 0; i < 20; i++) {
                                            result[i] = (short) (data[index + 3 + i] & MAGNITUDE_BITS);
                                            // Only negative values go through the range check; a
                                            // value without the sign keeps its masked magnitude.
                                            if (SampleSign.isNegative(data[index + 3 + i])) {
                                                result[i] = (short) -result[i];
                                                if (result[i] < -20 || result[i] > 20)
                                                    result[i] = 0;
                                            }
                                        }
                                        break;
                                    }

                                    case 1: {

                                        // The first byte is the total packet length: 37 gives 34
                                        // and 33 values, while 25 gives 22 and 21 values. Any
                                        // other length yields null. The fits check then asks for
                                        // exactly that many bytes, which is result.length + 4.
                                        int length = (data[index] & 255) - 3;
                                        if (length == 34)
                                            result = new short[33];
                                        else if (length == 22)
                                            result = new short[21];

                                        if (result == null || !fits(data, index, result.length + 4)) {
                                            result = null;
                                            break;
                                        }

                                        for (int i = 0; i < 20; i++) {
                                            result[i] = (short) (data[index + 3 + i] & MAGNITUDE_BITS);
                                            if (SampleSign.isNegative(data[index + 3 + i])) {
                                                result[i] = (short) -result[i];
                                                if (result[i] < -20 || result[i] > 20)
                                                    result[i] = 0;
                                            }
                                        }

                                        // Values outside 800..1200 fall back to 1000
                                        result[20] = (short) ((data[index + 3 + 20] & 127) << 7 |
                                                data[index + 3 + 21] & 127);
                                        // For example, 0x07 and 0x68 combine to 7 * 128 + 104 =
                                        // 1000, which lies inside the accepted range.
                                        if (result[20] < 800 || result[20] > 1200)
                                            result[20] = 1000;

                                        // Only the 33-value form has entries past index 20, namely
                                        // twelve raw signed bytes from index + 25. For 21 values
                                        // this loop does nothing.
                                        int offset = index + 3 + 22;
                                        for (int i = 21; i < result.length; i++) {
                                            result[i] = data[offset];
                                            offset++;
                                        }

                                        break;
                                    }

                                    case 2: {

                                        // Layout 2 needs 3 + 50 bytes from index.
                                        if (!fits(data, index, 53))
                                            break;

                                        result = new short[50];
                                        for (int i = 0; i < 50; i++) {
                                            // As in layout 0, bit 6 is the sign of the six
                                            // magnitude bits below it.
                                            result[i] = (short) (data[index + 3 + i] & MAGNITUDE_BITS);
                                            if (SampleSign.isNegative(data[index + 3 + i])) {
                                                result[i] = (short) -result[i];
                                                if (result[i] < -20 || result[i] > 20)
                                                    result[i] = 0;
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }

                            case 27: {

                                if (hasLength(data, index, 8)) {

                                    result = new short[6];
                                    result[0] = (short) (data[index + 2] & 127);
                                    result[1] = (short) (data[index + 3] & 127);
                                    result[2] = (short) (data[index + 4] & 127);
                                    result[3] = (short) (data[index + 5] & 127);
                                    result[4] = (short) (data[index + 6] & 127);
                                    result[5] = (short) (data[index + 7] & 127);

                                }

                                break;
                            }

                            case 29: {

                                if (hasLength(data, index, 3)) {

                                    result = new short[1];
                                    result[0] = data[index + 2];

                                }

                                break;
                            }

                            case 31: {

                                if (hasLength(data, index, 3)) {

                                    result = new short[1];
                                    result[0] = data[index + 2];

                                }

                                break;
                            }
                        }
                    }

                break;
            }
        }

        // Only waveform types notify the listener, and they do so even when decoding failed and
        // result is null.
        if (waveform && listener != null)
            listener.onStatus(signalLost);

        return result;
    }
}
