/*
 * Prints a ReportData by letting the report render itself into the print destination. The report
 * must be assigned before printing, because onLayout fails without one. Otherwise onLayout stores
 * the new attributes and names the document from the current local time, the report's name and its
 * id, joined by dashes. onWrite passes those stored attributes and a stream on the destination to
 * the report's writeTo. Since attributes are saved in onLayout and used in onWrite, layout has to
 * run first.
 */
package com.calnenex.print;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.calnenex.report.ReportData;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class ReportPrintAdapter extends PrintDocumentAdapter {

    /**
     * This holds the attributes from the latest onLayout and is read in onWrite.
     */
    PrintAttributes attributes;
    ReportData report;
    Context context;

    public ReportPrintAdapter(Context context) {
        // Only the application context is kept, not the context passed in.
        this.context = context.getApplicationContext();
    }

    private void setReport(ReportData report) {
        this.report = report;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // Without a report there is nothing to lay out, so the layout fails.
        if (report == null) {
            callback.onLayoutFailed("no report");
            return;
        }


        this.attributes = newAttributes;
        ReportData r = report;
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(new Date(System.currentTimeMillis()).toLocaleString() + "-" + r.name + "-" + r.id)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();

        callback.onLayoutFinished(info, true);
        return;
    }

    @Override
    public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal, final WriteResultCallback callback) {

        FileOutputStream out = null;
        try {

            out = new FileOutputStream(destination.getFileDescriptor());
            // The report does all rendering, using the page settings from the most recent layout.
            report.writeTo(out, this.attributes);
            // All pages are reported as written, whatever range was requested.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (FileNotFoundException ee) {
            callback.onWriteFailed(ee.getMessage());
        } catch (Exception e) {
            callback.onWriteFailed(e.getMessage());
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
