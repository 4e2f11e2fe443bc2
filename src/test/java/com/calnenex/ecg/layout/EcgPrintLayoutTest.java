/*
 * Checks the millimetre geometry of the printed ECG page and that frame lines drawn onto a page
 * land where expected. With the print attributes' minimum margins set to zero, the frame and the 5
 * mm grid take fixed positions on A4; the default margins move the frame outward. A page holding
 * the four frame edges is then rendered into a bitmap at 2 pixels per millimetre and sampled on
 * each edge and inside.
 */
package com.calnenex.ecg.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.calnenex.print.ReportPrintAttributes;
import com.chart.draw.DrawFactory;
import com.chart.draw.DrawPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcgPrintLayoutTest {

    /**
     * All four minimum margins are zeroed, giving the 10 mm frame asserted below.
     */
    private static EcgPrintLayout a4WithZeroMinMargins() {
        ReportPrintAttributes a4 = new ReportPrintAttributes();
        a4.marginLeftMinMm = a4.marginTopMinMm = a4.marginRightMinMm = a4.marginBottomMinMm = 0;
        EcgPrintLayout layout = new EcgPrintLayout();
        layout.setParams(a4);
        return layout;
    }

    @Test
    public void setParamsGivesFrameAndGridOfFiveMillimetreBoxes() {
        EcgPrintLayout layout = a4WithZeroMinMargins();

        // The frame spans 190 x 272 mm. The 185 mm grid leaves 2.5 mm each side (12.5); below the
        // header, 25 to 282 is 257 mm, and 250 mm of boxes leave 3.5 mm above (28.5).
        assertEquals(new RectF(10, 10, 200, 282), layout.frameRect);
        // 37 by 50 boxes, centred below the 15 mm header band.
        assertEquals(new RectF(12.5f, 28.5f, 12.5f + 37 * 5, 28.5f + 50 * 5), layout.gridRect);

        // The default 5 mm minimum margins move the frame out by 5 mm on each side.
        layout.setParams(new ReportPrintAttributes());
        assertEquals(new RectF(5, 5, 205, 287), layout.frameRect);
    }

    @Test
    public void addLinesPutsFrameOnPageThatDrawsItsEdges() {
        EcgPrintLayout layout = a4WithZeroMinMargins();
        RectF f = layout.frameRect;
        ArrayList lines = new ArrayList();
        lines.add(DrawFactory.createLine(1f, 0, f.left, f.top, f.left, f.bottom));
        lines.add(DrawFactory.createLine(1f, 0, f.right, f.top, f.right, f.bottom));
        lines.add(DrawFactory.createLine(1f, 0, f.left, f.top, f.right, f.top));
        lines.add(DrawFactory.createLine(1f, 0, f.left, f.bottom, f.right, f.bottom));
        // An empty anonymous subclass gives a concrete page with the base drawing behaviour.
        DrawPage page = new DrawPage() {
        };

        EcgPrintLayout.addLines(lines, page);

        assertEquals(4, page.elements.size());
        for (int i = 0; i < 4; i++) {
            // The page holds the same line objects in the same order.
            assertSame(lines.get(i), page.elements.get(i));
        }

        // At 2 pixels a millimetre, on an A4 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(420, 594, Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap), 2f);
        // Edges at 10 and 200 mm fall on pixels 20 and 400, and top and bottom at 10 and 282 mm on
        // 20 and 564; the centre and a point outside the frame stay transparent (0).
        assertEquals(Color.BLACK, bitmap.getPixel(20, 300));
        assertEquals(Color.BLACK, bitmap.getPixel(400, 300));
        assertEquals(Color.BLACK, bitmap.getPixel(200, 20));
        assertEquals(Color.BLACK, bitmap.getPixel(200, 564));
        assertEquals(0, bitmap.getPixel(200, 300));
        assertEquals(0, bitmap.getPixel(10, 300));
    }
}
