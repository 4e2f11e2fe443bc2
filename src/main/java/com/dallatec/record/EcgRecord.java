/*
 * Holds a MED header in memory. RecordReader fills it on open, RecordWriter appends types to its
 * parallel arrays and serializes it, and RecordFile grows dataSize and duration as blocks are
 * appended.
 */
package com.dallatec.record;

import java.nio.charset.StandardCharsets;

/**
 * The header of a MED file. The per-type arrays hold typeCount entries, in the order the types
 * were added. dataSize and duration cover the blocks written up to the last save.
 */
public final class EcgRecord {
    public byte[] deviceId;
    public byte version;
    public String userId;
    public long startTime;
    public long length;
    public byte channelCount;
    public int typeCount = 0;
    public byte[] typeCodes = new byte[0];
    public byte[] enabledFlags = new byte[0];
    public byte[] variants = new byte[0];
    public byte[] lengths = new byte[0];
    public int[] counts = new int[0];
    public byte[] sampleTypes = new byte[0];
    /**
     * Null until endHeaderAddition; headerBytes writes null as zero bytes.
     */
    public byte[] sampleHeaders;
    // Bytes of blocks after the header, and the seconds they cover.
    public long dataSize = 0;
    public short duration = 0;
    // Samples per second of the ECG; a mark times markScale is a sample number. Set by the reader.
    public int markScale;

    /**
     * data holds the user id as UTF-8 bytes.
     */
    public EcgRecord(byte[] deviceId, byte version, byte[] data, long startTime, long length, byte channelCount) {
        this.deviceId = deviceId;
        this.version = version;
        // Decoded here and encoded back to UTF-8 by headerBytes.
        this.userId = new String(data, StandardCharsets.UTF_8);
        this.startTime = startTime;
        this.length = length;
        this.channelCount = channelCount;
    }
}
