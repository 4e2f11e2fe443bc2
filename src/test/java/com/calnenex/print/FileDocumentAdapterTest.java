/*
 * Tests FileDocumentAdapter, a PrintDocumentAdapter that prints an existing file as it is.
 * onLayout checks that the path names a readable file and reports the file name as the document
 * name. onWrite copies the file's bytes unchanged to the destination the print framework gives.
 * Each callback appends a line to events, so a test can check which callbacks ran and in what
 * order.
 */
package com.calnenex.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDocumentAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by the layout callback and the write callbacks, so in the write tests index 0 is the
     * layout outcome and index 1 the write outcome.
     */
    private final List<String> events = new ArrayList<>();

    private final PrintDocumentAdapter.LayoutResultCallback layout = new PrintDocumentAdapter.LayoutResultCallback() {
        @Override
        public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
            events.add("finished " + info.getName() + " " + changed);
        }

        @Override
        public void onLayoutFailed(CharSequence error) {
            events.add("failed " + error);
        }

        @Override
        public void onLayoutCancelled() {
            events.add("cancelled");
        }
    };

    @Test
    public void readableFileIsLaidOutAndWrittenUnchanged() throws Exception {
        File source = folder.newFile("report.pdf");
        byte[] content = new byte[2500];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        Files.write(source.toPath(), content);
        FileDocumentAdapter adapter = new FileDocumentAdapter(source.getPath());
        // The old and new attributes and the extras are null; laying out a file works without
        // them.
        adapter.onLayout(null, null, new CancellationSignal(), layout, null);
        // The document name is the file name, and changed is reported true.
        assertEquals("[finished report.pdf true]", events.toString());

        File target = new File(folder.getRoot(), "out.pdf");
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(target,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE);
        // Only page 0 is asked for, yet the callback reports all pages, since the whole file is
        // copied.
        adapter.onWrite(new PageRange[]{new PageRange(0, 0)}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        events.add("written " + pages[0].equals(PageRange.ALL_PAGES));
                    }
                });
        assertEquals("written true", events.get(1));
        // The copy is byte for byte, checked on 2500 bytes that cover every byte value.
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingFileOrFolderFailsAndCancelWins() {
        String missing = new File(folder.getRoot(), "gone.pdf").getPath();
        // A missing path fails with a message ending in that path.
        new FileDocumentAdapter(missing).onLayout(null, null, new CancellationSignal(), layout, null);
        // A folder is not a printable file and fails too.
        new FileDocumentAdapter(folder.getRoot().getPath()).onLayout(null, null, new CancellationSignal(), layout, null);
        CancellationSignal cancel = new CancellationSignal();
        cancel.cancel();
        // The signal is cancelled before the call, so the adapter reports cancelled even though
        // the file is also missing: cancellation is checked first.
        new FileDocumentAdapter(missing).onLayout(null, null, cancel, layout, null);
        assertEquals(3, events.size());
        assertTrue(events.get(0).startsWith("failed") && events.get(0).endsWith(missing));
        assertTrue(events.get(1).startsWith("failed"));
        assertEquals("cancelled", events.get(2));
    }

    @Test
    public void fileRemovedAfterLayoutFailsTheWrite() throws Exception {
        File source = folder.newFile("report.pdf");
        FileDocumentAdapter adapter = new FileDocumentAdapter(source.getPath());
        adapter.onLayout(null, null, new CancellationSignal(), layout, null);
        // Deleting the file after layout shows that onWrite opens the file itself at write time
        // rather than relying on the layout check.
        source.delete();
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(new File(folder.getRoot(), "out.pdf"),
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE), new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFailed(CharSequence error) {
                        events.add("write failed " + error);
                    }
                });
        // The failure message begins with the source path; the assertion message shows the actual
        // text if it does not.
        assertTrue(events.get(1), events.get(1).startsWith("write failed " + source.getPath()));
    }
}
