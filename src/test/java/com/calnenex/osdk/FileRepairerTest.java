/*
 * Tests the repair pass that FileRepairer runs over stored records on its own thread. Each test
 * stores records through the shared RecordDao, builds a FileRepairer on the temporary root, then
 * waits for the thread named Repair before reading the database back. The first test checks three
 * things: a record left mid-upload gets its header and size fixed, saved records get a report, and
 * a record with a non-zero status has its folder removed. The second checks that stop leaves later
 * records untouched.
 */
package com.calnenex.osdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnenex.data.Record;
import com.calnenex.data.RecordDao;
import com.calnenex.heartrate.ReportBuilderTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileRepairerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final RecordDao dao = new RecordDao(RuntimeEnvironment.getApplication());
    final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
    /**
     * Reused by every call to stored, which refills it with 800 so each record is written with 20
     * beats 800 ms apart.
     */
    final int[] intervals = new int[20];

    /**
     * Writes the beat files through ReportBuilderTest.writeBeats, then overrides state and status
     * and saves them, so a test can put a record at any stage of the repair without running the
     * earlier stages.
     */
    Record stored(String name, long startTime, int state, int status, boolean save) throws Exception {
        Arrays.fill(intervals, 800);
        Record record = ReportBuilderTest.writeBeats(tmp.getRoot(), name, startTime, "u7", intervals, -1, save);
        record.state = state;
        record.status = status;
        dao.update(record);
        return record;
    }

    /**
     * The repair runs on a thread named Repair, so joining every live thread with that name waits
     * for the pass to end before any assertion; a thread that has already ended makes join return
     * at once.
     */
    static void joinWorker() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("Repair".equals(thread.getName())) {
                thread.join();
            }
        }
    }

    @Test
    public void repairsPacksAndRemovesFinishedRecords() throws Exception {
        Record cut = stored("a", 1700000000000L, FileRepairer.STATE_UPLOADING, 0, false);
        Record saved = stored("b", 1700000100000L, FileRepairer.STATE_SAVED, 0, true);
        Record finished = stored("c", 1700000200000L, FileRepairer.STATE_SAVED, 41, true);
        // The cut record's trend file, which the report reads first, is left as its main file.
        File main = new File(cut.getRecordDir(tmp.getRoot().getPath()) + "a_main.MED");
        Files.copy(main.toPath(), new File(main.getParent(), "a_trend.MED").toPath());
        new FileRepairer(tmp.getRoot().getPath(), dao, session);
        joinWorker();

        // The finished record is not among the pending ones; the cut record is expected first and
        // the saved one second.
        ArrayList records = dao.loadPendingRecords();
        assertEquals(2, records.size());
        Record repaired = (Record) records.get(0);
        assertEquals(cut.id, repaired.id);
        assertEquals("u7", repaired.userId);
        // The header is fixed to cover the 20 beats up to 16 s.
        assertEquals("17", repaired.durationText);
        // The fixed size is the byte length of the main file as it now stands.
        assertEquals(String.valueOf(main.length()), repaired.size);
        assertEquals(FileRepairer.STATE_SAVED, repaired.state);
        // Both are packed into a report in the same pass.
        assertEquals("75", repaired.averageRate);
        assertEquals("100", repaired.normalPercent);
        assertEquals("0", repaired.abnormalPercent);
        Record packed = (Record) records.get(1);
        assertEquals(saved.id, packed.id);
        assertEquals("75", packed.averageRate);
        assertEquals("100", packed.normalPercent);
        assertEquals("0", packed.abnormalPercent);
        // Only the finished record's folder goes.
        assertFalse(new File(finished.getRecordDir(tmp.getRoot().getPath())).exists());
        assertTrue(main.exists());
        // Only the two kept records remain in the full listing.
        assertEquals(2, dao.loadRecords(tmp.getRoot().getPath()).size());
    }

    @Test
    public void stopEndsTheWorkerBeforeTheNextRecord() throws Exception {
        stored("a", 1700000000000L, FileRepairer.STATE_UPLOADING, 0, false);
        Record second = stored("b", 1700000100000L, FileRepairer.STATE_UPLOADING, 0, false);
        // stop is called right after construction, before the worker can get through both records.
        new FileRepairer(tmp.getRoot().getPath(), dao, session).stop();
        joinWorker();
        // The second record still has its stored state and no user id, which a repair would have
        // filled in, so the worker stopped before reaching it.
        Record left = (Record) dao.loadPendingRecords().get(1);
        assertEquals(second.id, left.id);
        assertEquals(FileRepairer.STATE_UPLOADING, left.state);
        assertEquals(null, left.userId);
    }
}
