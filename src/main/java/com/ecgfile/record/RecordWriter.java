/*
 * Builds the byte forms of the MED format that RecordReader parses back. addRecordType and
 * endHeaderAddition assemble a header field by field, and headerBytes serializes it big-endian
 * with DataOutputStream. block builds one data block. durationWith is the rule that RecordFile and
 * MedFileFixer both use to grow a header's duration.
 */
package com.ecgfile.record;

import com.dallatec.record.EcgRecord;
import com.dallatec.record.RecordReader;
import com.dallatec.record.RecordType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds MED headers and blocks in the layout described on RecordFile.
 */
public final class RecordWriter {

    /**
     * Appends the type to the header's per-type arrays. Types keep the order they are added in.
     */
    public static void addRecordType(EcgRecord record, RecordType type) {
        int i = record.typeCount;
        // Each array grows by one through a copy, keeping every array as long as typeCount.
        record.typeCodes = Arrays.copyOf(record.typeCodes, i + 1);
        record.enabledFlags = Arrays.copyOf(record.enabledFlags, i + 1);
        record.variants = Arrays.copyOf(record.variants, i + 1);
        record.lengths = Arrays.copyOf(record.lengths, i + 1);
        record.counts = Arrays.copyOf(record.counts, i + 1);
        record.sampleTypes = Arrays.copyOf(record.sampleTypes, i + 1);
        record.typeCodes[i] = type.typeCode;
        record.enabledFlags[i] = type.enabled;
        record.variants[i] = type.variant;
        record.lengths[i] = type.length;
        record.counts[i] = type.count;
        record.sampleTypes[i] = type.sampleType;
        record.typeCount = i + 1;
    }

    /**
     * The sample headers are the last part of the header; no type is added after them.
     */
    public static void endHeaderAddition(EcgRecord record, byte[] sampleHeaders) {
        record.sampleHeaders = sampleHeaders;
    }

    /**
     * The header as it is stored at the start of the file. Its size changes only with the types,
     * ids and sample headers, so each save rewrites it in place.
     */
    public static byte[] headerBytes(EcgRecord record) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] userId = record.userId.getBytes(StandardCharsets.UTF_8);
        // A header without sample headers is written with a zero count.
        byte[] sampleHeaders = record.sampleHeaders == null ? new byte[0] : record.sampleHeaders;
        try {
            // writeByte keeps only the low 8 bits, and the reader reads this count unsigned, so a
            // device id can be up to 255 bytes; the type count has the same range.
            out.writeByte(record.deviceId.length);
            out.write(record.deviceId);
            out.writeByte(record.version);
            // Stored in 2 bytes and read back unsigned, so the user id can be up to 65535 bytes.
            out.writeShort(userId.length);
            out.write(userId);
            out.writeLong(record.startTime);
            out.writeLong(record.length);
            out.writeByte(record.channelCount);
            out.writeByte(record.typeCount);
            for (int i = 0; i < record.typeCount; i++) {
                out.writeByte(record.typeCodes[i]);
                out.writeByte(record.enabledFlags[i]);
                out.writeByte(record.variants[i]);
                out.writeByte(record.lengths[i]);
                out.writeInt(record.counts[i]);
                out.writeByte(record.sampleTypes[i]);
            }
            out.writeShort(sampleHeaders.length);
            out.write(sampleHeaders);
            out.writeLong(record.dataSize);
            out.writeShort(record.duration);
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * The seconds a header covers once it takes in a block at time milliseconds: the block's
     * second is counted whole.
     */
    public static short durationWith(short duration, int time) {
        // Example: duration 3 and time 4500 give max(3, 5) = 5; a later block at time 2000 keeps
        // 5, so the duration never shrinks.
        return (short) Math.max(duration, time / 1000 + 1);
    }

    /**
     * One block for RecordFile.write: time is in milliseconds after the header's start time.
     * Values are stored as shorts for types 0 to 22 and as ints for the others.
     */
    public static byte[] block(byte type, int time, int[] values) {
        // Must agree with RecordReader and MedFileReader, which read types 0 to 22 as shorts.
        int width = RecordReader.hasShortValues(type) ? 2 : 4;
        ByteBuffer block = ByteBuffer.allocate(9 + values.length * width);
        // The size counts the type, the time and the values but not itself. Example: type 0 with
        // three values gives size 11 in a 15-byte array.
        block.putInt(5 + values.length * width).put(type).putInt(time);
        for (int value : values) {
            if (width == 2) {
                // Short values keep only their low 16 bits.
                block.putShort((short) value);
            } else {
                block.putInt(value);
            }
        }
        return block.array();
    }
}
