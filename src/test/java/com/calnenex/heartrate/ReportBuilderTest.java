/*
 * Writes small beat records to MED files in a temporary folder and checks what the report builder
 * and trend analyzer compute from them. writeBeats builds a one-file Record whose folder is named
 * from the start time. It creates the files with a single analysis record type and writes one
 * block per beat with its sample index, type, code and interval. Only the final save completes the
 * file. The tests then fill reports and compare average rate, rate and code distributions,
 * percentages and risk level, for normal records, a missing file, and per-minute counting over
 * long and multi-file records.
 */
package com.calnenex.heartrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calnenex.data.DataUtil;
import com.calnenex.data.Record;
import com.calnenex.data.RecordFile;
import com.calnenex.record.EcgRecordFile;
import com.dallatec.record.RecordType;
import com.ecgfile.record.RecordWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class ReportBuilderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A record of one file, <rootDir>/<folder>/<name>_main.MED, holding one type 1 beat per
     * interval (milliseconds, 500 samples a second); the beat at codeAt gets code 1. Unless save
     * is set, the file is left as by a writer that stopped before its last save.
     */
    public static Record writeBeats(File rootDir, String name, long startTime, String userId, int[] intervals,
            int codeAt, boolean save) throws IOException {
        Record record = new Record();
        // The folder name and the part's time text come from the same formatted start time, and
        // the file is written under that folder.
        record.folder = DataUtil.formatTime("" + startTime, 1);
        RecordFile part = new RecordFile();
        part.fileNum = 1;
        part.fileName = name;
        part.timeText = record.folder;
        record.files.add(part);
        File dir = new File(rootDir, record.folder);
        dir.mkdirs();
        RecordType analysis = new RecordType();
        analysis.typeCode = 23;
        LinkedList<RecordType> types = new LinkedList<RecordType>();
        types.add(analysis);
        EcgRecordFile file = new EcgRecordFile();
        file.withTrend = false;
        file.createFiles(startTime, dir + "/", name, 0, userId.getBytes(), (byte) 1, types, null);
        // time is the running total of intervals, the beat's end in milliseconds, so time / 2 is
        // its sample index at 500 samples a second.
        int time = 0;
        for (int i = 0; i < intervals.length; i++) {
            time += intervals[i];
            // Block fields in order: sample index, type 1, code (1 only at codeAt) and the
            // interval.
            file.mainFile.write(RecordWriter.block((byte) 23, time, new int[]{time / 2, 1, i == codeAt ? 1 : 0,
                    intervals[i]}));
        }
        if (save) {
            file.saveRecords();
        }
        return record;
    }

    static int[] slowThenFast() {
        int[] intervals = new int[20];
        for (int i = 0; i < 20; i++) {
            // Ten slow beats then ten fast ones, 16.5 s in all.
            intervals[i] = i < 10 ? 1100 : 550;
        }
        return intervals;
    }

    @Test
    public void fillReportRatesAndCodesBeatsReadFromTheMedFile() throws Exception {
        // 1100 ms then 550 ms: rates over five intervals are 54 (x4), 60, 68, 77, 90, 109 (x4).
        Record report = writeBeats(tmp.getRoot(), "a", 1700000000000L, "u", slowThenFast(), -1, true);
        report.durationText = "17";
        ReportBuilder.fillReport(report, tmp.getRoot() + "/");
        // The twelve rates listed above sum to 947, and 947 / 12 truncates to 78.
        assertEquals("78", report.averageRate);
        // 33 and 67 are 4 and 8 of the 12 rates.
        assertArrayEquals(new int[]{33, 67, 0}, report.rateDistribution);
        assertEquals("33", report.normalPercent);
        // Every beat is 33% off the minute's average of 825 ms; 8 have a fast local rate.
        assertArrayEquals(new int[]{0, 58, 42}, report.codeDistribution);
        assertEquals("100", report.abnormalPercent);
        assertEquals(TrendAnalyzer.TYPE_THREE, report.riskLevel);
        assertEquals(22, report.reportType);

        // A beat of code 1 decides the level, whatever the share.
        report = writeBeats(tmp.getRoot(), "b", 1700000000000L, "u", slowThenFast(), 5, true);
        ReportBuilder.fillReport(report, tmp.getRoot() + "/");
        assertEquals(TrendAnalyzer.TYPE_TWO, report.riskLevel);
    }

    @Test
    public void fillReportOfAMissingFileGivesEmptyResults() throws Exception {
        Record report = writeBeats(tmp.getRoot(), "a", 1700000000000L, "u", new int[0], -1, true);
        // Renaming the part points the builder at a file that was never written.
        report.files.get(0).fileName = "gone";
        ReportBuilder.fillReport(report, tmp.getRoot() + "/");
        assertEquals("0", report.averageRate);
        assertEquals("0", report.normalPercent);
        assertEquals("0", report.abnormalPercent);
        // Distributions fall back to -1 while the text fields fall back to "0".
        assertArrayEquals(new int[]{-1, -1, -1}, report.rateDistribution);
        assertArrayEquals(new int[]{-1, -1, -1}, report.codeDistribution);
        assertEquals(TrendAnalyzer.TYPE_ONE, report.riskLevel);
    }

    @Test
    public void longRecordsCountBeatsPerMinuteThroughEmptyMinutes() throws Exception {
        // 600 s of one beat a second, none from 60 s to 120 s: ten minutes of per-minute counts.
        int[] intervals = new int[539];
        Arrays.fill(intervals, 1000);
        // The 62 s gap puts the 60th beat at 121 s; the remaining 479 one-second beats end at 600
        // s.
        intervals[59] = 62000;
        Record report = writeBeats(tmp.getRoot(), "a", 1700000000000L, "u", intervals, -1, true);
        // The static default duration is shared across tests, so it is put back to 60 in finally.
        DeviceSettings.defaultDuration = 600;
        try {
            TrendAnalyzer trend = new TrendAnalyzer(report, tmp.getRoot() + "/");
            // 600 s at one count per minute gives ten entries, the empty second minute included.
            assertEquals(10, trend.heartRates.size());
            assertEquals(60, trend.heartRates.get(0));
        } finally {
            DeviceSettings.defaultDuration = 60;
        }

        // Two files of the same beats, the first read as an hour and the last as 120 s.
        report.files.add(writeBeats(tmp.getRoot(), "b", 1700000000000L, "u", intervals, -1, true).files.get(0));
        report.durationText = "3720";
        // An hour for the first file plus 120 s for the last makes 3720 s, or 62 one-minute
        // counts.
        assertEquals(62, new TrendAnalyzer(report, tmp.getRoot() + "/").heartRates.size());
    }
}
