/*
 * Builds a main and a trend record file from record types made as the live pipeline makes them,
 * then writes typed data blocks into whichever file takes each type, saves, and reads both files
 * back through RecordReader. createFiles has to come first, because it fixes the paths and the
 * headers that acceptsType checks. saveRecords runs before the reads that check the header counts
 * and sizes. Total size is compared with the real file lengths both before and after saving.
 */
package com.calnenex.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallatec.browser.ChannelModes;
import com.dallatec.chart.AppConfig;
import com.dallatec.chart.TypeInfoMapper;
import com.dallatec.record.EcgRecord;
import com.dallatec.record.RecordReader;
import com.dallatec.record.RecordType;
import com.ecgfile.record.RecordWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class EcgRecordFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createFilesWritesMainAndTrendFilesThatReadBack() throws Exception {
        // The record types come from the acquisition settings, as the live pipeline makes them.
        AppConfig config = new AppConfig();
        config.ecgChannel = ChannelModes.EcgChannel.ECG_3;
        config.ecgSampleRate = 500;
        config.accelerateEnabled = true;
        config.accelerateRate = 25;
        // buildTypeInfo keys the types by name; the order they are added to the list is the order
        // their codes take in the main header: 1, 23, 22.
        HashMap<String, RecordType> info = TypeInfoMapper.buildTypeInfo(config);
        LinkedList<RecordType> types = new LinkedList<>();
        types.add(info.get(TypeInfoMapper.ECG_KEY));
        types.add(info.get(TypeInfoMapper.ECG_ANALYSIS_KEY));
        types.add(info.get(TypeInfoMapper.ACCELERATE_KEY));

        EcgRecordFile record = new EcgRecordFile();
        String prefix = tmp.getRoot() + "/p7";
        // The file names are the prefix, the record name and a _main.MED or _trend.MED suffix. The
        // start time, length 60, user id, channel count 3 and the two sample-header bytes all come
        // back in the main header below.
        record.createFiles(1420070400000L, prefix, "r1", 60, "p7".getBytes(), (byte) 3, types, new byte[]{9, 8});
        File main = new File(prefix + "r1_main.MED");
        File trend = new File(prefix + "r1_trend.MED");
        assertEquals(main.getAbsolutePath(), record.getMainPath());
        assertTrue(main.exists() && trend.exists());
        assertEquals(main.length() + trend.length(), record.getTotalSize());

        // Each block goes to the files whose header takes its type.
        byte[][] blocks = {RecordWriter.block((byte) 1, 0, new int[]{1, 2, 3}),
                RecordWriter.block((byte) 23, 400, new int[]{200, 1, 0, 800}),
                RecordWriter.block((byte) 22, 1600, new int[]{7, 8, 9})};
        for (byte[] block : blocks) {
            // The block's type code sits at byte 4, so each block is offered to both files and is
            // written only where acceptsType takes that code.
            if (record.mainFile.acceptsType(block[4])) {
                record.mainFile.write(block);
            }
            if (record.trendFile.acceptsType(block[4])) {
                record.trendFile.write(block);
            }
        }
        record.saveRecords();
        assertEquals(main.length() + trend.length(), record.getTotalSize());

        RecordReader reader = new RecordReader();
        reader.open(trend.getPath());
        // The trend header lists only codes 23 and 22, so the type-1 block went to the main file
        // alone, and the trend data size is exactly the two blocks it took.
        assertArrayEquals(new byte[]{23, 22}, reader.readHeader().typeCodes);
        assertEquals(blocks[1].length + blocks[2].length, reader.header.dataSize);

        reader.open(record.getMainPath());
        EcgRecord header = reader.readHeader();
        assertEquals(1420070400000L, header.startTime);
        assertEquals(60, header.length);
        assertEquals(3, header.channelCount);
        assertEquals("p7", header.userId);
        assertArrayEquals(new byte[]{1, 23, 22}, header.typeCodes);
        assertArrayEquals(new byte[]{1, 0, 0}, header.enabledFlags);
        assertArrayEquals(new byte[]{12, 0, 1}, header.lengths);
        assertArrayEquals(new int[]{3, 0, 0}, header.counts);
        assertArrayEquals(new byte[]{4, 4, 2}, header.sampleTypes);
        assertArrayEquals(new byte[]{9, 8}, header.sampleHeaders);
        assertEquals(2, reader.duration);
        assertEquals(main.length(), reader.getSize());
        reader.close();
    }
}
