/*
 * Rebuilds a MED header from the blocks that actually follow it. fix opens the file with
 * RecordReader and walks whole blocks up to the real file length. It recounts data size and
 * duration from those blocks, then rewrites the header in place and truncates the file after the
 * last whole block.
 */
package com.dallatec.med;

import com.dallatec.record.RecordReader;
import com.dallatec.record.error.RecordFormatException;
import com.dallatec.record.error.RecordIOException;
import com.ecgfile.record.RecordWriter;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Puts right a MED file whose header does not match the blocks after it, as left by a writer that
 * stopped before its last save or by a copy cut short.
 */
public final class MedFileFixer {

    /**
     * Keeps every whole block after the header, drops a block cut short at the end, and rewrites
     * the header's data size and duration to match.
     */
    public static void fix(String path) throws RecordFormatException, RecordIOException {
        RecordReader reader = new RecordReader();
        reader.open(path);
        short duration = 0;
        // Bounded by the file length rather than dataEnd, so blocks written after the last save
        // are counted too.
        while (reader.nextBlock(reader.file.length())) {
            duration = RecordWriter.durationWith(duration, reader.blockTime);
        }
        reader.header.dataSize = reader.position - reader.dataStart;
        reader.header.duration = duration;
        try {
            reader.close();
            // Only the fixed-width size and duration change, so the header keeps its byte size and
            // block offsets stay valid; setLength then drops a trailing partial block.
            RandomAccessFile out = new RandomAccessFile(reader.file, "rw");
            out.write(RecordWriter.headerBytes(reader.header));
            out.setLength(reader.position);
            out.close();
        } catch (IOException e) {
            throw new RecordIOException(e);
        }
    }
}
