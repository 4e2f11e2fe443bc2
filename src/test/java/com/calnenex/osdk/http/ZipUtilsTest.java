/*
 * Tests ZipUtils.addFilesToZip, which writes each given file or folder into an open
 * ZipOutputStream under a path prefix. It walks folders so every file and subfolder gets an entry.
 * The caller owns the stream and closes it; the entries are then read back into a sorted map so
 * names and contents are compared as one string.
 */
package com.calnenex.osdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileAndFolderArePackedUnderTheStarredPath() throws Exception {
        File main = folder.newFile("a_main.MED");
        Files.write(main.toPath(), "main data".getBytes("UTF-8"));
        File records = folder.newFolder("records");
        Files.write(new File(records, "b_trend.MED").toPath(), "trend".getBytes("UTF-8"));
        // An empty folder still gets its own entry, ending in a slash.
        new File(records, "empty").mkdir();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // '*' stands for '/'.
        ZipUtils.addFilesToZip(zip, "20150129*", main, records);
        // Closing finishes the last entry so its data is complete in the byte array before it is
        // read back.
        zip.close();

        // A TreeMap sorts entries by name, so the expected string does not depend on the order the
        // folder is walked.
        Map<String, String> entries = new TreeMap<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            entries.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
        }
        // Folder entries end with a slash and carry no data, and the star in the prefix has become
        // a slash.
        assertEquals("{20150129/a_main.MED=main data, 20150129/records/=, "
                + "20150129/records/b_trend.MED=trend, 20150129/records/empty/=}", entries.toString());
    }

    @Test
    public void aFileThatCannotBeReadFailsThePacking() throws Exception {
        File gone = new File(folder.getRoot(), "gone.MED");
        File main = folder.newFile("a_main.MED");
        ZipOutputStream zip = new ZipOutputStream(new ByteArrayOutputStream());
        // Listing the missing file first, with a readable file after it, shows the failure is
        // thrown rather than skipped.
        assertThrows(IOException.class, () -> ZipUtils.addFilesToZip(zip, "d", gone, main));
    }
}
