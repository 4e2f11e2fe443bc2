/*
 * Renders a report's DrawPages into a PDF sized to the print media, drawing each page in
 * millimetre units scaled to points.
 */
package com.calnenex.report;

import android.annotation.TargetApi;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintAttributes;

import com.chart.draw.DrawPage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A report to print: its name and id title the print job, and its pages are written as a PDF.
 */
public final class ReportData {

    public String name;
    public String id;
    public final ArrayList<DrawPage> pages = new ArrayList<DrawPage>();

    /**
     * Writes one PDF page per DrawPage, sized by the attributes' media. PDF units are points, 72
     * to the inch.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void writeTo(OutputStream out, PrintAttributes attributes) throws IOException {
        PrintAttributes.MediaSize size = attributes.getMediaSize();
        // Mils are thousandths of an inch, so an A4 width of 8268 mils gives 8268 * 72 / 1000 =
        // 595 points.
        int width = size.getWidthMils() * 72 / 1000;
        int height = size.getHeightMils() * 72 / 1000;
        // This is points per millimetre (about 2.835), the scale that DrawPage.draw expects.
        float scale = 72f / 25.4f;

        PdfDocument document = new PdfDocument();
        try {
            for (int i = 0; i < pages.size(); i++) {
                // PDF page numbers start at 1.
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, i + 1).create());
                pages.get(i).draw(page.getCanvas(), scale);
                document.finishPage(page);
            }
            document.writeTo(out);
        } finally {
            // Closing in finally frees the document even when a page or the write throws.
            document.close();
        }
    }
}
