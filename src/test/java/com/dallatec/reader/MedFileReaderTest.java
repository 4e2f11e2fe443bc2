/*
 * Writes a small record file with RecordWriter and RecordFile, holding one block each of type
 * bytes 0, 21, 23, 22 and 30 at positions 0 to 2500, then reads it back with a MedFileReader
 * subclass. Every callback appends text to the shared log, so a single string comparison checks
 * both the order and the values of all the calls across three readRange calls. The test then
 * checks the reader's duration, its marks and the header's markScale.
 */
package com.dallatec.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallatec.reader.model.BeatRecord;
import com.dallatec.record.EcgRecord;
import com.dallatec.record.RecordType;
import com.ecgfile.record.RecordFile;
import com.ecgfile.record.RecordWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Arrays;

public class MedFileReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all five callbacks; the test adds " |" between reads so that the blocks each
     * readRange produced can be told apart in the final string.
     */
    final StringBuilder log = new StringBuilder();

    final MedFileReader reader = new MedFileReader() {
        public void onSample(short sample) {
            log.append(" sample ").append(sample);
        }

        public void onSampleBlock(short[] samples) {
            log.append(" ecg ").append(Arrays.toString(samples));
        }

        public void onAccSample(short x, short y, short z) {
            log.append(" leads ").append(x).append(',').append(y).append(',').append(z);
        }

        public void onBeat(BeatRecord beat) {
            log.append(" beat ").append(beat.position).append(',').append(beat.type).append(',')
                    .append(beat.code).append(',').append(beat.interval);
        }

        public void onEvent(int type, int cardiogramType, int start, int end, int flag) {
            log.append(" event ").append(type).append(',').append(cardiogramType).append(',')
                    .append(start).append(',').append(end).append(',').append(flag);
        }
    };

    @Test
    public void readRangeHandsOverEachSecondsBlocksByType() throws Exception {
        // The record type must be added before endHeaderAddition, and the header has to be
        // complete before RecordFile is built from it.
        EcgRecord header = new EcgRecord("MED".getBytes(), (byte) 1, new byte[0], 0L, 0L, (byte) 1);
        RecordType ecg = new RecordType();
        ecg.sampleType = 4;
        RecordWriter.addRecordType(header, ecg);
        RecordWriter.endHeaderAddition(header, null);
        RecordFile file = new RecordFile(header);
        // The file is created as "r" but opened below as "r.MED", so create adds that extension.
        file.create(tmp.getRoot() + "/r");
        file.write(RecordWriter.block((byte) 0, 0, new int[]{-5, 6}));
        file.write(RecordWriter.block((byte) 21, 500, new int[]{3, 4}));
        file.write(RecordWriter.block((byte) 23, 1000, new int[]{500, 1, 2, 812}));
        file.write(RecordWriter.block((byte) 22, 1500, new int[]{7, 8, 9}));
        file.write(RecordWriter.block((byte) 30, 2500, new int[]{2, 1250, 1300, 1}));
        file.close();

        reader.open(tmp.getRoot() + "/r.MED");
        assertEquals(3, reader.duration);
        // This read yields the type-23 block as a beat and the type-22 block as one acceleration
        // sample.
        reader.readRange(1, 1);
        log.append(" |");
        // goes on from the second before
        reader.readRange(2, 5);
        log.append(" |");
        // starts over
        reader.readRange(0, 1);
        // Each block's int values map onto callback arguments in order: the type-23 values become
        // position, type, code and interval; the type-22 values become x, y and z; the type-30
        // values follow the type byte as cardiogramType, start, end and flag.
        assertEquals(" beat 500,1,2,812 leads 7,8,9 | event 30,2,1250,1300,1 | ecg [-5, 6] sample 3 sample 4",
                log.toString());

        // Event blocks are the marks, in seconds; the ECG rate turns them into sample numbers.
        assertTrue(reader.hasMarks());
        assertArrayEquals(new short[]{2}, reader.marks);
        assertEquals(500, reader.header.markScale);
        reader.close();
    }
}
