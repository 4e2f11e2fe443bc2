/*
 * Starts Android print jobs through the system PrintManager. One method prints a file on disk
 * through FileDocumentAdapter; the other prints a ReportData through ReportPrintAdapter. Both use
 * the same job name and pass null attributes, so the print dialog starts from its own defaults.
 */
package com.calnenex.print;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.calnenex.report.ReportData;

public final class ReportPrinter {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static PrintJob printFile(Activity printContext, String filePath) {
        PrintManager printManager = (PrintManager) printContext.getSystemService(Context.PRINT_SERVICE);
        String jobName = "Ecg Report Document";
        PrintAttributes attributes = null;
        PrintDocumentAdapter adapter = new FileDocumentAdapter(filePath);
        PrintJob printJob = printManager.print(
                jobName, adapter, attributes);
        return printJob;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static PrintJob printReport(Activity printContext, ReportData report) {
        PrintManager printManager = (PrintManager) printContext.getSystemService(Context.PRINT_SERVICE);
        String jobName = "Ecg Report Document";

        ReportPrintAdapter adapter = new ReportPrintAdapter(printContext);
        // The report is set on the adapter before print is called, because the adapter's onLayout
        // fails while the report is null.
        adapter.report = report;

        PrintJob printJob = printManager.print(//
                jobName//
                , adapter//
                , null//
        );
        return printJob;
    }
}
