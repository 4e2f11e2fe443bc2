/*
 * Keeps the bytes of an unfinished packet in pending between calls, so each call works on pending
 * followed by the new bytes.
 */
package com.velraria.ecg.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts the bytes that come over a device link into packets by their length byte (byte 0, see
 * PacketUtils). Bytes may split or join packets; a packet is given out once all its bytes are in.
 */
public final class PacketSplitter {
    private byte[] pending = new byte[0];

    /**
     * The packets that the first number bytes of bytes complete, in order; what is left waits for
     * the next bytes. A length byte below 2 cannot start a packet and is skipped.
     */
    public List<byte[]> split(byte[] bytes, int number) {
        // For example, pending {4, 1} and new bytes {5, 6, 3} give {4, 1, 5, 6, 3}: one packet {4,
        // 1, 5, 6}, and {3} waits.
        byte[] data = Arrays.copyOf(pending, pending.length + number);
        System.arraycopy(bytes, 0, data, pending.length, number);
        List<byte[]> packets = new ArrayList<>();
        int start = 0;
        while (start < data.length) {
            int length = data[start] & 255;
            if (length < 2) {
                // Moving on one byte lets the splitter find its place again after a stray 0 or 1.
                start++;
                continue;
            }
            if (data.length - start < length) {
                break;
            }
            packets.add(Arrays.copyOfRange(data, start, start + length));
            start += length;
        }
        pending = Arrays.copyOfRange(data, start, data.length);
        return packets;
    }
}
