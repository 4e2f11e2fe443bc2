/*
 * Opens a MED file and walks its blocks. open parses the header through the same RecordWriter
 * calls that build headers, then sets dataStart, position and dataEnd. nextBlock reads the block
 * at position into blockType, blockTime and blockValues and moves past it. hasMarks scans the
 * event blocks once and puts position back. MedFileReader and MedFileFixer move position directly,
 * so these public fields act as a shared cursor.
 */
package com.dallatec.record;

import com.dallatec.chart.TypeInfoMapper;
import com.dallatec.record.error.RecordDataException;
import com.dallatec.record.error.RecordFormatException;
import com.dallatec.record.error.RecordIOException;
import com.ecgfile.record.RecordWriter;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Reads a MED file as com.ecgfile.record.RecordFile writes it: the header on open, then blocks
 * one at a time from position.
 */
public class RecordReader {
    public File file;
    public RandomAccessFile in;
    public EcgRecord header;
    // Seconds covered by the blocks the header counts.
    public short duration;
    // Seconds of the event blocks, filled by hasMarks.
    public short[] marks;
    // Offsets of the first block, of the next block to read and of the end of the counted data.
    public long dataStart;
    public long position;
    /**
     * dataStart plus the header's data size, so blocks written after the last save lie beyond it.
     */
    public long dataEnd;
    // The block read last by nextBlock.
    public byte blockType;
    public int blockTime;
    /**
     * Wraps the block after its size field; after nextBlock it stands past type and time, at the
     * first value.
     */
    public ByteBuffer blockValues;

    /**
     * Values of types 0 to 22 (ECG, single samples, three-axis samples) are shorts, all others
     * ints.
     */
    public static boolean hasShortValues(byte type) {
        return type >= 0 && type <= 22;
    }

    /**
     * Closes any file opened before, then reads the header. Reading starts at the first block.
     */
    public void open(String path) throws RecordFormatException, RecordIOException {
        // Cleared first so that a failed open keeps no header or marks from an earlier file.
        header = null;
        marks = null;
        file = new File(path);
        try {
            close();
            in = new RandomAccessFile(file, "r");
            byte[] deviceId = readBytes(in.readUnsignedByte());
            // A file that does not start with a count followed by the bytes MED leaves header null
            // and fails below.
            if ("MED".equals(new String(deviceId))) {
                byte version = in.readByte();
                byte[] userId = readBytes(in.readUnsignedShort());
                EcgRecord record = new EcgRecord(deviceId, version, userId, in.readLong(), in.readLong(), in.readByte());
                int typeCount = in.readUnsignedByte();
                for (int i = 0; i < typeCount; i++) {
                    RecordType type = new RecordType();
                    type.typeCode = in.readByte();
                    type.enabled = in.readByte();
                    type.variant = in.readByte();
                    type.length = in.readByte();
                    type.count = in.readInt();
                    type.sampleType = in.readByte();
                    // Going through addRecordType builds the parallel arrays the same way a writer
                    // does.
                    RecordWriter.addRecordType(record, type);
                }
                RecordWriter.endHeaderAddition(record, readBytes(in.readUnsignedShort()));
                record.dataSize = in.readLong();
                record.duration = in.readShort();
                // Blocks start right after the duration field.
                dataStart = in.getFilePointer();
                header = record;
            }
        } catch (EOFException e) {
            // A header cut short is a format error, reported below.
        } catch (IOException e) {
            throw new RecordIOException(e);
        }
        if (header == null) {
            throw new RecordFormatException(path + " has no MED header");
        }
        // Stays -1 when no type code is 0 to 20 or 23.
        header.markScale = ecgSampleRate(header);
        duration = header.duration;
        position = dataStart;
        dataEnd = dataStart + header.dataSize;
    }

    /**
     * Fails when the file holds less data than the header covers.
     */
    public EcgRecord readHeader() throws RecordDataException {
        if (dataEnd > file.length()) {
            throw new RecordDataException(file + " is shorter than its header says");
        }
        return header;
    }

    public long getSize() {
        return file.length();
    }

    /**
     * Reads the block at position and moves past it. Returns false, staying put, when no whole
     * block lies between position and end.
     */
    public boolean nextBlock(long end) throws RecordIOException {
        try {
            // 9 bytes is the smallest block: a 4-byte size, a 1-byte type and a 4-byte time.
            if (position + 9 > end) {
                return false;
            }
            in.seek(position);
            int size = in.readInt();
            // A size under 5 cannot hold type and time; a block running past end is not yet whole.
            // In both cases position stays put.
            if (size < 5 || position + 4 + size > end) {
                return false;
            }
            // Example: size 9 reads 9 bytes, of which type and time use 5, leaving two short
            // values or one int, and position moves on by 13.
            blockValues = ByteBuffer.wrap(readBytes(size));
            blockType = blockValues.get();
            blockTime = blockValues.getInt();
            position += 4 + size;
            return true;
        } catch (IOException e) {
            throw new RecordIOException(e);
        }
    }

    /**
     * Event blocks are those of types other than 0 to 23. Their seconds become marks on the first
     * call; position is left where it was.
     */
    public boolean hasMarks() throws RecordIOException {
        if (marks == null) {
            // Saved and put back, so a caller partway through the blocks keeps its place.
            long resume = position;
            ArrayList<Short> seconds = new ArrayList<>();
            position = dataStart;
            while (nextBlock(dataEnd)) {
                if (!hasShortValues(blockType) && blockType != 23) {
                    // Milliseconds become whole seconds, rounded down; the short cast holds times
                    // up to 32767 seconds.
                    seconds.add((short) (blockTime / 1000));
                }
            }
            position = resume;
            marks = new short[seconds.size()];
            for (int i = 0; i < marks.length; i++) {
                marks[i] = seconds.get(i);
            }
        }
        return marks.length > 0;
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }

    private byte[] readBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        // readFully throws EOFException when the file ends first, which open reports as a format
        // error.
        in.readFully(bytes);
        return bytes;
    }

    /**
     * The rate of the first ECG or ECG analysis type, which shares the ECG's sample type.
     */
    private static int ecgSampleRate(EcgRecord record) {
        for (int i = 0; i < record.typeCount; i++) {
            // Type 23 counts here because it shares the ECG's sample type.
            if ((record.typeCodes[i] >= 0 && record.typeCodes[i] <= 20) || record.typeCodes[i] == 23) {
                return TypeInfoMapper.codeToSampleRate(record.sampleTypes[i]);
            }
        }
        return -1;
    }
}
