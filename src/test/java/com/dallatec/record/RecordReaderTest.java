/*
 * Builds valid header bytes with RecordWriter.headerBytes, writes damaged copies of them to
 * temporary .MED files, and checks which IOException subclass RecordReader.open throws for each.
 * One altered byte and one missing byte must both give RecordFormatException, while a path with no
 * file must give RecordIOException.
 */
package com.dallatec.record;

import static org.junit.Assert.fail;

import com.dallatec.record.error.RecordFormatException;
import com.dallatec.record.error.RecordIOException;
import com.ecgfile.record.RecordWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class RecordReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void openRejectsCorruptOrShortHeadersAndMissingFiles() throws Exception {
        byte[] header = RecordWriter.headerBytes(new EcgRecord("MED".getBytes(), (byte) 1, new byte[0], 0L, 0L, (byte) 1));
        byte[] corrupt = header.clone();
        // Changing a single byte is enough for open to refuse the header as a format error.
        corrupt[2] = 'X';
        assertFails(write("corrupt", corrupt), RecordFormatException.class);
        assertFails(write("short", Arrays.copyOf(header, header.length - 1)), RecordFormatException.class);
        // No file is written under this name, so the failure comes from I/O rather than from
        // parsing.
        assertFails(tmp.getRoot() + "/missing.MED", RecordIOException.class);
    }

    private String write(String name, byte[] bytes) throws IOException {
        File file = new File(tmp.getRoot(), name + ".MED");
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    /**
     * fail(path) throws an AssertionError, which is not an IOException, so it passes through the
     * catch; an IOException of the wrong subclass is turned into an AssertionError that names the
     * path and the exception.
     */
    private static void assertFails(String path, Class<? extends IOException> expected) {
        try {
            new RecordReader().open(path);
            fail(path);
        } catch (IOException e) {
            if (!expected.isInstance(e)) {
                throw new AssertionError(path + ": " + e);
            }
        }
    }
}
