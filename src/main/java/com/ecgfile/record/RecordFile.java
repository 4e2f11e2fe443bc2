/*
 * Writes one MED file. create truncates the file and writes a header with zero data. write appends
 * a block at the end and grows the header's dataSize and duration in memory. save rewrites the
 * header at offset 0, and close saves before releasing the handle. Storage holds the file and the
 * open handle that open reuses.
 */
package com.ecgfile.record;

import com.dallatec.record.EcgRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Writes one MED file: the header, then blocks appended in time order.
 *
 * Layout, all numbers big-endian:
 * <pre>
 * header  device id      1 byte count, then the bytes ("MED")
 *         version        1 byte
 *         user id        2 byte count, then UTF-8 bytes
 *         start time     8 bytes, milliseconds since 1970
 *         length         8 bytes, as given to the header
 *         channel count  1 byte
 *         types          1 byte count, then per type: type code, enabled, variant, length
 *                        (1 byte each), count (4 bytes), sample type (1 byte)
 *         sample headers 2 byte count, then the bytes
 *         data size      8 bytes, bytes of blocks the header covers
 *         duration       2 bytes, seconds those blocks cover
 * block   size           4 bytes, bytes after this field
 *         type           1 byte, one of the header's type codes
 *         time           4 bytes, milliseconds after the start time
 *         values         2 bytes each for types 0 to 22, 4 bytes each for the others
 * </pre>
 * Data size and duration change with each block and reach the file on save; a file whose writer
 * stopped before its last save is put right by MedFileFixer.
 */
public final class RecordFile {
    public EcgRecord header;
    public String fileType;
    public Storage storage;

    public RecordFile(EcgRecord header) {
        this.header = header;
    }

    /**
     * Creates path plus ".MED", replacing any file there, writes the header and leaves the file
     * open.
     */
    public void create(String path) throws IOException {
        storage = new Storage(new File(path + ".MED"));
        open();
        // Truncating drops any earlier content, so no old blocks follow the new header.
        storage.access.setLength(0);
        // Counts restart at zero because the file now holds no blocks.
        header.dataSize = 0;
        header.duration = 0;
        storage.access.write(RecordWriter.headerBytes(header));
    }

    /**
     * Does nothing while the file is open.
     */
    public void open() throws IOException {
        if (storage.access == null) {
            storage.access = new RandomAccessFile(storage.file, "rw");
        }
    }

    public boolean acceptsType(byte type) {
        for (int i = 0; i < header.typeCount; i++) {
            if (header.typeCodes[i] == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a block made by RecordWriter.block. The header takes it in on the next save.
     */
    public void write(byte[] block) throws IOException {
        RandomAccessFile access = storage.access;
        // Seeks to the end every time, since save leaves the pointer just after the header.
        access.seek(access.length());
        access.write(block);
        header.dataSize += block.length;
        // Bytes 5 to 8 of a block hold its time, after the 4-byte size and 1-byte type. Example:
        // time 4500 with duration 3 gives 5.
        header.duration = RecordWriter.durationWith(header.duration, ByteBuffer.wrap(block).getInt(5));
    }

    /**
     * Rewrites the header so that it covers every block written so far. With pending, the file
     * is also forced to the device.
     */
    public void save(boolean pending) throws IOException {
        storage.access.seek(0);
        // Replaces the old header byte for byte while its size is unchanged, which holds when only
        // dataSize and duration have moved.
        storage.access.write(RecordWriter.headerBytes(header));
        if (pending) {
            flush();
        }
    }

    public void flush() throws IOException {
        // sync returns only once the file's data has been forced to the storage device.
        storage.access.getFD().sync();
    }

    /**
     * Saves, then closes. Does nothing while the file is closed.
     */
    public void close() throws IOException {
        if (storage.access != null) {
            save(false);
            storage.access.close();
            // Null marks the file closed for open and close.
            storage.access = null;
        }
    }

    /**
     * The file on disk and, while it is open, its handle.
     */
    public static final class Storage {
        public final File file;
        RandomAccessFile access;

        Storage(File file) {
            this.file = file;
        }
    }
}
