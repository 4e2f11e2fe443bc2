/*
 * Checks that DataWriter.close fails with IOException when the recording's directory does not
 * exist. The failed close must create no directory, leave the sample listener uncalled and still
 * detach the writer from the buffer.
 */
package com.dallatec.chart.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dallatec.storage.EcgRecord;
import java.io.File;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFileThatCannotBeMadeFailsTheClose() throws Exception {
        // A buffer with room for 10 entries; open registers the writer as one of its readers.
        EcgDataBuffer buffer = new EcgDataBuffer(10);
        DataWriter writer = new DataWriter();
        writer.setSampleBuffer(buffer);
        String[] saved = new String[1];
        writer.setSampleListener(path -> saved[0] = path);
        writer.open();
        // The record's base path sits under a "missing" folder that nothing creates.
        buffer.put(1, -16777215, new EcgRecord(1, tmp.getRoot() + "/missing/rec"));
        // A second entry in the same package, of type 23 with no value.
        buffer.put(1, 23, null);
        try {
            writer.close();
            fail();
        } catch (IOException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "missing").exists());
        assertNull(saved[0]);
        // the writer has left the buffer
        assertEquals(0, buffer.readers.size());
    }
}
