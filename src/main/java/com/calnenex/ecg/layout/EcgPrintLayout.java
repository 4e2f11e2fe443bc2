/*
 * Works out ECG print geometry in millimetres with a top-left origin: setParams takes the page
 * size and printer minimum margins, and computeRects derives an outer frame and, inside it, a grid
 * area of whole 5 mm boxes. createPage, addFrame and addGrid draw four border lines and a grid
 * from copies of those rectangles, so setParams, or loadFromPrintAttributes, which calls it, must
 * run first. loadFromPrintAttributes and buildPrintAttributes convert between Android
 * PrintAttributes in thousandths of an inch and ReportPrintAttributes in millimetres.
 */
package com.calnenex.ecg.layout;

import android.annotation.TargetApi;
import android.graphics.RectF;
import android.os.Build;
import android.print.PrintAttributes;

import com.chart.draw.DrawElement;
import com.chart.draw.DrawFactory;
import com.chart.draw.DrawPage;
import com.chart.draw.shape.LineElement;
import com.calnenex.print.ReportPrintAttributes;

import java.util.ArrayList;

/**
 * 描述： 框架的坐标系为左上角，与一般坐标系不同
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public final class EcgPrintLayout {




    /**
     * Set through setParams, which recomputes frameRect and gridRect from it.
     */
    public ReportPrintAttributes params;

    /**
     * grid framework rect,left top is(0,0),not (0,pagewidth)
     */
    public RectF frameRect;
    /**
     * Grid area inside frameRect, below a 15 mm header band, sized to whole 5 mm boxes; null until
     * setParams runs.
     */
    public RectF gridRect;

    private RectF getFrameRect() {
        return this.frameRect;
    }

    private RectF getGridRect() {
        return this.gridRect;
    }

    private DrawPage createPage() {

        // Without params, frameRect and gridRect have not been computed either.
        if(this.params==null){
            return null;
        }
        DrawPage page = new DrawPage() {
        };

        // Works on a copy, so drawing never alters the layout's own rectangle.
        final RectF rect = new RectF(frameRect);

        float left = rect.left;//Xa
        float top = rect.top;//Ya
        float right = rect.right;//Xb
        float bottom = rect.bottom;//Yb

        float Xa = left;
        float Ya = top;
        float Xb = right;
        float Yb = bottom;

        // The four sides of the frame: left, right, top, bottom.
        LineElement LA = DrawFactory.createLine(1f, 0, Xa, Ya, Xa, Yb);
        LineElement LB = DrawFactory.createLine(1f, 0, Xb, Ya, Xb, Yb);
        LineElement LC = DrawFactory.createLine(1f, 0, Xa, Ya, Xb, Ya);
        LineElement LD = DrawFactory.createLine(1f, 0, Xa, Yb, Xb, Yb);

        ArrayList lines = new ArrayList();
        lines.add(LA);
        lines.add(LB);
        lines.add(LC);
        lines.add(LD);

        addLines(lines, page);

        final RectF gridRect = new RectF(this.gridRect);
        page.addElement(DrawFactory.createGrid(gridRect));

        return page;
    }


    private void computeRects() {
        float pagewidth = params.widthMm;
        float pageheight = params.heightMm;

        float minTopMm = params.marginTopMinMm;
        float minLeft = params.marginLeftMinMm;
        float minRightMm = params.marginRightMinMm;
        float minBottomMm = params.marginBottomMinMm;

        // Each edge aims for a fixed inset of 10 mm (15 mm at the bottom), less the printer's
        // minimum margin and clamped at 0; e.g. a 4.2 mm top minimum leaves newtop = 5.8, while 12
        // mm gives 0.
        float newtop = 10f;
        if (newtop <= minTopMm) {
            newtop = 0f;
        } else {
            newtop -= minTopMm;
        }

        float newleft = 10f;
        if (newleft <= minLeft) {
            newleft = 0f;
        } else {
            newleft -= minLeft;
        }
        float newright = 10f;
        if (newright <= minRightMm) {
            newright = 0f;
        } else {
            newright -= minRightMm;
        }
        float newbottom = 15f;
        if (newbottom <= minBottomMm) {
            newbottom = 0f;
        } else {
            newbottom -= minBottomMm;
        }

        // Right and bottom edges are measured back from the page size, e.g. a 210 mm wide page
        // with newright 10 puts the right edge at 200.
        float rightEdge/*Xb*/ = pagewidth - newright;
        float leftEdge = newleft;
        float topEdge/*Ya*/ = newtop;
        float bottomEdge/*Yb*/ = pageheight - newbottom;

        float frameWidth = rightEdge - leftEdge;
        float frameHeight = bottomEdge - topEdge;
        this.frameRect = new RectF(leftEdge, topEdge, leftEdge + frameWidth, topEdge + frameHeight);

        // The grid starts below a 15 mm header band at the frame's top.
        float header = 15f;
        float leftGrid = leftEdge;
        float topGrid = topEdge + header;
        float gridPage = frameHeight - header;

        float largeBoxWidth = 5;
        // Counts whole 5 mm boxes that fit and drops one to leave room for centring; e.g.
        // frameWidth 190 gives 38 - 1 = 37 boxes, 185 mm wide.
        int boxCountWidth = (int) (frameWidth / largeBoxWidth) - 1;
        int boxCountHeight = (int) (gridPage / largeBoxWidth) - 1;

        float frameWidthNew = boxCountWidth * largeBoxWidth;
        float frameHeightNew = boxCountHeight * largeBoxWidth;

        // Half the leftover goes on each side: with 190 and 185 the grid starts 2.5 mm right of
        // the frame's left edge.
        float modifyX = (frameWidth - frameWidthNew) / 2;
        float modifyY = (gridPage - frameHeightNew) / 2;

        float leftEdgeNew = leftGrid + modifyX;
        float topEdgeNew = topGrid + modifyY;
        this.gridRect = new RectF(leftEdgeNew, topEdgeNew, leftEdgeNew + frameWidthNew, topEdgeNew + frameHeightNew);


    }

    private void addGrid(DrawPage page) {

        // Needs gridRect, so setParams must have run first.
        page.addElement(DrawFactory.createGrid(new RectF(this.gridRect)));
    }

    private void addFrame(DrawPage page) {

        final RectF frameRect = new RectF(this.frameRect);

        float left = frameRect.left;
        float top = frameRect.top;
        float right = frameRect.right;
        float bottom = frameRect.bottom;

//        Xa Ya                       Xb Ya
//        +----------------------------+
//        |                            |
//        |                            |
//        |                            |
//        +----------------------------+
//        Xa Yb                        Xb Yb


        float Xa = left;
        float Ya = top;
        float Xb = right;
        float Yb = bottom;

        LineElement LA = DrawFactory.createLine(1, 0, Xa, Ya, Xa, Yb);
        LineElement LB = DrawFactory.createLine(1, 0, Xb, Ya, Xb, Yb);
        LineElement LC = DrawFactory.createLine(1, 0, Xa, Ya, Xb, Ya);
        LineElement LD = DrawFactory.createLine(1, 0, Xa, Yb, Xb, Yb);


        ArrayList lines = new ArrayList();
        lines.add(LA);
        lines.add(LB);
        lines.add(LC);
        lines.add(LD);
        addLines(lines, page);
    }

    // 添加数据层数据
    public static void addLines(ArrayList lines, DrawPage page) {

        // Every element must be a DrawElement, or the cast throws.
        for (Object h : lines) {
            page.addElement((DrawElement) h);
        }
    }

    /**
     * Builds the same four frame sides as addFrame from raw corner coordinates, without adding
     * them to a page.
     */
    private static ArrayList makeFrameLines(float Xa, float Ya, float Xb, float Yb) {

        LineElement LA = DrawFactory.createLine(1f, 0, Xa, Ya, Xa, Yb);
        LineElement LB = DrawFactory.createLine(1f, 0, Xb, Ya, Xb, Yb);
        LineElement LC = DrawFactory.createLine(1f, 0, Xa, Ya, Xb, Ya);
        LineElement LD = DrawFactory.createLine(1f, 0, Xa, Yb, Xb, Yb);

        ArrayList lines = new ArrayList();
        lines.add(LA);
        lines.add(LB);
        lines.add(LC);
        lines.add(LD);

        return lines;
    }

    private ReportPrintAttributes getParams() {
        return this.params;
    }

    public final void setParams(ReportPrintAttributes reportPrintParams) {
        params = reportPrintParams;
        // The rectangles are rebuilt on every call, so they follow the current params.
        computeRects();
    }

    /**
     * 从 PrintAttributes对象获得页面布局参数
     */
    private void loadFromPrintAttributes(PrintAttributes attributes) {

        ReportPrintAttributes reportPrintParams = new ReportPrintAttributes();

        // A null attributes object still installs a fresh ReportPrintAttributes that keeps its
        // default values.
        if (attributes != null) {

            // Mils divided by 1000 give inches, then MM_PER_INCH gives millimetres, e.g. 8500 mils
            // is 8.5 inches. Page size is truncated to whole millimetres; margins keep their
            // fractions.
            reportPrintParams.widthMm = (int) (attributes.getMediaSize().getWidthMils() / 1000f * ReportPrintAttributes.MM_PER_INCH);
            reportPrintParams.heightMm = (int) (attributes.getMediaSize().getHeightMils() / 1000f * ReportPrintAttributes.MM_PER_INCH);


            PrintAttributes.Margins minMargins = attributes.getMinMargins();
            reportPrintParams.marginLeftMinMm = minMargins.getLeftMils() / 1000f * ReportPrintAttributes.MM_PER_INCH;
            reportPrintParams.marginRightMinMm = minMargins.getRightMils() / 1000f * ReportPrintAttributes.MM_PER_INCH;
            reportPrintParams.marginTopMinMm = minMargins.getTopMils() / 1000f * ReportPrintAttributes.MM_PER_INCH;
            reportPrintParams.marginBottomMinMm = minMargins.getBottomMils() / 1000f * ReportPrintAttributes.MM_PER_INCH;

            PrintAttributes.Resolution resolution = attributes.getResolution();
            reportPrintParams.verticalDpi = resolution.getVerticalDpi();
            reportPrintParams.horizontalDpi = resolution.getHorizontalDpi();
        }
        setParams(reportPrintParams);
    }

    private PrintAttributes buildPrintAttributes() {
        // Requires params to be set; this reverses loadFromPrintAttributes.
        ReportPrintAttributes reportPrintParams = this.params;

        //*** 生成打印参数
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);


        builder.setResolution(new PrintAttributes.Resolution("PDF", "PDF",
                reportPrintParams.horizontalDpi, reportPrintParams.verticalDpi));//单位dpi
        builder.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));//单位1/1000 inch
        // Millimetres divided by MM_PER_INCH give inches, times 1000 give mils, truncated to int;
        // the media id embeds the same millimetre sizes.
        builder.setMediaSize(new PrintAttributes.MediaSize("size:"
                + reportPrintParams.widthMm
                + "*" + reportPrintParams.heightMm
                + "mm", "label",
                (int) (reportPrintParams.widthMm / ReportPrintAttributes.MM_PER_INCH * 1000),
                (int) (reportPrintParams.heightMm / ReportPrintAttributes.MM_PER_INCH * 1000)
        ));//单位1/1000 inch

        return builder.build();
    }
}
