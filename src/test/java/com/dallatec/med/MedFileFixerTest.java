/*
 * Builds a record with EcgRecordFile and writes three blocks, but saves the header after only two.
 * The test then checks that MedFileFixer.fix counts the unsaved third block into the header's
 * duration and dataSize. It next cuts three bytes from the last block: the reader throws
 * RecordDataException until fix drops that block and trims the file to the whole blocks.
 */
package com.dallatec.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calnenex.record.EcgRecordFile;
import com.dallatec.record.RecordReader;
import com.dallatec.record.RecordType;
import com.dallatec.record.error.RecordDataException;
import com.ecgfile.record.RecordWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.RandomAccessFile;
import java.util.LinkedList;

public class MedFileFixerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fixTakesInUnsavedBlocksAndDropsACutBlock() throws Exception {
        RecordType ecg = new RecordType();
        LinkedList<RecordType> types = new LinkedList<>();
        types.add(ecg);
        EcgRecordFile record = new EcgRecordFile();
        // Without the trend file, only the main file is written.
        record.withTrend = false;
        record.createFiles(0L, tmp.getRoot() + "/", "r", 0, new byte[0], (byte) 1, types, null);
        // Every block holds two values, so all blocks share one length and sizes are whole
        // multiples of block.length.
        byte[] block = RecordWriter.block((byte) 0, 0, new int[]{1, 2});
        record.mainFile.write(block);
        record.mainFile.write(RecordWriter.block((byte) 0, 1000, new int[]{3, 4}));
        // The saved header covers the first two blocks, which is why the reader reports a duration
        // of 2.
        record.saveRecords();
        // The writer stops before its next save.
        record.mainFile.write(RecordWriter.block((byte) 0, 2000, new int[]{5, 6}));
        String path = record.getMainPath();

        RecordReader reader = new RecordReader();
        reader.open(path);
        assertEquals(2, reader.readHeader().duration);
        reader.close();
        MedFileFixer.fix(path);
        reader.open(path);
        assertEquals(3, reader.duration);
        // After fix, dataSize counts all three blocks.
        assertEquals(3 * block.length, reader.readHeader().dataSize);
        reader.close();

        // A copy cut short inside its last block no longer reads until it is fixed.
        RandomAccessFile cut = new RandomAccessFile(path, "rw");
        // Removes 3 bytes, leaving the third block incomplete.
        cut.setLength(cut.length() - 3);
        cut.close();
        reader.open(path);
        try {
            reader.readHeader();
            fail();
        } catch (RecordDataException expected) {
        }
        MedFileFixer.fix(path);
        reader.open(path);
        assertEquals(2, reader.readHeader().duration);
        // fix cuts the file to the data start plus two whole blocks, dropping the partial third.
        assertEquals(reader.dataStart + 2 * block.length, reader.getSize());
        reader.close();
    }
}
