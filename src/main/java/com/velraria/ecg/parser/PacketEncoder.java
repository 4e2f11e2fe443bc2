/*
 * Builds one packet in a new array, leaving payload unchanged.
 */
package com.velraria.ecg.parser;

/**
 * Builds command packets in the layout PacketDecoder reads: the total length, the type, then the
 * payload.
 */
public final class PacketEncoder {

    /**
     * For example, type 17 with payload "ab" gives {4, 17, 'a', 'b'}. A packet longer than 255
     * bytes cannot state its length; BluetoothCommandBase.isValidPayload rejects such payloads.
     */
    public static byte[] encode(byte type, byte[] payload) {
        // Two bytes more than the payload for length and type, so an empty payload gives {2,
        // type}.
        byte[] packet = new byte[payload.length + 2];
        packet[0] = (byte) packet.length;
        packet[1] = type;
        System.arraycopy(payload, 0, packet, 2, payload.length);
        return packet;
    }
}
