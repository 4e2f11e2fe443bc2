/*
 * Tests ReportPrintAdapter, which turns a ReportData into PDF pages for the Android print
 * framework. The report must be set on the adapter before onLayout, which stores the print
 * attributes and names the document after the report. onWrite then draws the pages into a PDF at
 * the given destination and reports the pages written. ShadowPdfDocument is installed as a
 * Robolectric shadow so the written bytes can be checked.
 */
package com.calnenex.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.calnenex.report.ReportData;
import com.chart.draw.DrawFactory;
import com.chart.draw.DrawPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import shadows.ShadowPdfDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class ReportPrintAdapterTest {

    /**
     * Set by the callbacks so each outcome can be read after the call returns.
     */
    private PrintDocumentInfo info;
    private boolean cancelled;
    private PageRange[] written;
    private CharSequence failure;

    private final PrintDocumentAdapter.LayoutResultCallback layoutCallback = new PrintDocumentAdapter.LayoutResultCallback() {
        @Override
        public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
            info = i;
        }

        @Override
        public void onLayoutFailed(CharSequence error) {
            failure = error;
        }

        @Override
        public void onLayoutCancelled() {
            cancelled = true;
        }
    };

    @Test
    public void layoutThenWriteGivesPdfAtDestination() throws Exception {
        ReportData report = new ReportData();
        report.name = "Patient";
        report.id = "42";
        // An empty anonymous subclass is enough to make a page that holds drawing elements.
        DrawPage page = new DrawPage() {
        };
        page.addElement(DrawFactory.createLine(1f, 0, 10, 10, 200, 10));
        report.pages.add(page);
        // As ReportPrinter gives it: the report is set before printing starts.
        ReportPrintAdapter adapter = new ReportPrintAdapter(RuntimeEnvironment.getApplication());
        adapter.report = report;

        // A4 at 72 dpi with no margins, so one dot is one PDF point.
        PrintAttributes a4 = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("PDF", "PDF", 72, 72))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        adapter.onLayout(null, a4, new CancellationSignal(), layoutCallback, null);
        // The name ends with the patient name and id joined by dashes; what comes before them is
        // not checked.
        assertTrue(info.getName(), info.getName().endsWith("-Patient-42"));

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        // Page 0 is asked for, but the callback reports all pages.
        adapter.onWrite(new PageRange[]{new PageRange(0, 0)}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written = pages;
                    }
                });
        // onWrite closes the destination with its stream.

        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, written);
        byte[] pdf = Files.readAllBytes(file.toPath());
        assertEquals("%PDF", new String(Arrays.copyOf(pdf, 4), StandardCharsets.US_ASCII));

        // A cancelled layout keeps the attributes of the last one.
        CancellationSignal cancel = new CancellationSignal();
        cancel.cancel();
        // A layout with a cancelled signal reports cancelled and keeps the a4 attributes rather
        // than taking the new empty ones.
        adapter.onLayout(a4, new PrintAttributes.Builder().build(), cancel, layoutCallback, null);
        assertTrue(cancelled);
        assertEquals(a4, adapter.attributes);

        // A destination that takes no writes fails the write.
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFailed(CharSequence error) {
                        failure = "write failed";
                    }
                });
        assertEquals("write failed", failure);
    }

    @Test
    public void layoutWithoutAReportFails() {
        // No report was set, so layout fails with the message "no report".
        new ReportPrintAdapter(RuntimeEnvironment.getApplication()).onLayout(null, new PrintAttributes.Builder().build(),
                new CancellationSignal(), layoutCallback, null);
        assertEquals("no report", failure);
    }
}
