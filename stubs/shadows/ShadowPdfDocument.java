package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the host's native PDF writer, which Robolectric does not have: each page's canvas
 * draws onto a white bitmap, one pixel a point, and writeTo puts every page into a PDF as an RGB
 * image. Tests that write PDFs register it with @Config(shadows = ShadowPdfDocument.class).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final ArrayList<Bitmap> pages = new ArrayList<Bitmap>();
    private Bitmap current;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        // The platform PdfDocument throws IllegalStateException when a page is already open or the
        // document is closed; this stub just starts a fresh white bitmap, dropping any unfinished
        // page.
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return page.newInstance(new Canvas(current), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // Ignores its argument and keeps the current bitmap, where the platform class throws for a
        // page that is not the current one.
        pages.add(current);
    }

    /**
     * Empty, unlike the platform class, which frees the document; later calls here don't throw.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        int objects = 2 + 3 * pages.size();
        long[] offsets = new long[objects + 1];
        write(pdf, "%PDF-1.4\n");
        offsets[1] = pdf.size();
        write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        offsets[2] = pdf.size();
        write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >> endobj\n");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap bitmap = pages.get(i);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int n = 3 + 3 * i;
            offsets[n] = pdf.size();
            write(pdf, n + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im "
                    + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >> endobj\n");
            String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q";
            offsets[n + 1] = pdf.size();
            write(pdf, (n + 1) + " 0 obj << /Length " + draw.length() + " >> stream\n" + draw + "\nendstream endobj\n");

            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(rgb);
            for (int p : pixels) {
                deflater.write(p >> 16);
                deflater.write(p >> 8);
                deflater.write(p);
            }
            deflater.close();
            offsets[n + 2] = pdf.size();
            write(pdf, (n + 2) + " 0 obj << /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + rgb.size() + " >> stream\n");
            rgb.writeTo(pdf);
            write(pdf, "\nendstream endobj\n");
        }
        long xref = pdf.size();
        write(pdf, "xref\n0 " + (objects + 1) + "\n0000000000 65535 f \n");
        for (int i = 1; i <= objects; i++) {
            write(pdf, String.format("%010d 00000 n \n", offsets[i]));
        }
        write(pdf, "trailer << /Size " + (objects + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
