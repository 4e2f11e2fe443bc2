/*
 * Prints an existing file by passing its bytes unchanged to the Android print framework. onLayout
 * checks that the path names a readable regular file and reports one document named after that
 * file. onWrite then copies the file into the descriptor the print system supplies. The path given
 * to the constructor is the only state, and both callbacks read it.
 */
package com.calnenex.print;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印用的文件适配器
 */

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class FileDocumentAdapter extends PrintDocumentAdapter {
    String filePath;

    public FileDocumentAdapter(String filePath) {
        this.filePath = filePath;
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
        File file = new File(filePath);
        // The empty branch means only a path that exists, is a regular file and is readable goes
        // on to layout; anything else fails with a message that includes the path.
        if (file.exists() && file.isFile() && file.canRead()) {

        } else {
            callback.onLayoutFailed("file error：fileName：" + filePath);
            return;
        }

        // No page count is set, so the page count stays unknown to the framework.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(file.getName() + "").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();

        // Passing true reports the layout as changed, so the framework asks for content through
        // onWrite.
        callback.onLayoutFinished(info, true);
        return;
    }

    @Override
    public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(filePath);
            out = new FileOutputStream(destination.getFileDescriptor());

            // The copy runs in 1 KB chunks: a 2500-byte file takes reads of 1024, 1024 and 452
            // bytes before read returns -1 and the loop ends.
            byte[] buf = new byte[1024];
            int bytesRead;

            while ((bytesRead = in.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
            }

            // The whole file is written whatever range was requested, so all pages are reported.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (FileNotFoundException ee) {
            callback.onWriteFailed(ee.getMessage());
        } catch (Exception e) {
            callback.onWriteFailed(e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
