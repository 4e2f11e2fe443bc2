/*
 * Makes in-memory MED bytes readable by RecordReader by writing them to a temporary file and
 * opening that; on success the reader stays open on the file, and on any IOException the reader is
 * closed and the file deleted before the exception goes on.
 */
package com.ecgsdk.file;

import com.dallatec.record.RecordReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Parses an ECG file in the MED format from its bytes. The MED reader reads files, so the bytes
 * are put in a temporary file first; parse reads and checks its header, and the blocks are read
 * later one at a time with nextBlock. EcgFileSource.close deletes the temporary file.
 */
public final class EcgFileParser extends RecordReader {

    /**
     * Throws RecordFormatException when the bytes do not start with a MED header, and
     * RecordDataException when they hold less data than the header covers; the temporary file is
     * then gone again.
     */
    public void parse(byte[] data) throws IOException {
        File copy = File.createTempFile("ecg", ".MED");
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                out.write(data);
            } finally {
                // Closed before open reads the file, so all the bytes are on disk; a failed write
                // still closes it.
                out.close();
            }
            open(copy.getPath());
            readHeader();
        } catch (IOException e) {
            close();
            copy.delete();
            throw e;
        }
    }
}
