/*
 * Holds a page description in millimetres and dots per inch and converts it to and from Android
 * PrintAttributes, which measure sizes and margins in mils, thousandths of an inch. The defaults
 * describe an A4 portrait page, 210 by 297 mm, at 72 dpi with 5 mm minimum margins. readAttributes
 * and applyMargins copy values in from the framework; toPrintAttributes and toPrintMargins build
 * framework objects from the fields. Each conversion divides or multiplies by 25.4 mm per inch and
 * by 1000.
 */
package com.calnenex.print;

import android.annotation.TargetApi;
import android.os.Build;
import android.print.PrintAttributes;

public final class ReportPrintAttributes {
    public static final int DEFAULT_DPI = 72;
    public int heightMm = 297;
    public int verticalDpi = DEFAULT_DPI;
    public int horizontalDpi = DEFAULT_DPI;
    public int widthMm = 210;
    public float marginRightMinMm = 5.0f;
    // the min margins
    public float marginLeftMinMm = 5.0f;
    public float marginTopMinMm = 5.0f;
    public float marginBottomMinMm = 5.0f;
    public static final float MM_PER_INCH = 25.4f;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ReportPrintAttributes:{");
        sb.append("horizontalDpi:" + horizontalDpi + ",");
        sb.append("verticalDpi:" + verticalDpi + ",");
        sb.append("widthMm:" + widthMm + ",");
        sb.append("heightMm:" + heightMm + ",");

        sb.append("marginLeftMinMm:" + marginLeftMinMm + ",");
        sb.append("marginRightMinMm:" + marginRightMinMm + ",");
        sb.append("marginTopMinMm:" + marginTopMinMm + ",");
        sb.append("marginBottomMinMm:" + marginBottomMinMm + "}");
        return sb.toString();
    }

    /**
     * For example, 5 mm / 25.4 * 1000 gives about 196.85 mils.
     */
    private static float mmToMils(float mm) {
        return mm / MM_PER_INCH * 1000;
    }

    /**
     * For example, 1000 mils gives 25.4 mm.
     */
    private static float milsToMm(float mils) {
        return mils / 1000 * MM_PER_INCH;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private PrintAttributes.Margins toPrintMargins() {
        // Each value here is in mils: 5 mm gives 196.85, and the int cast below truncates it to
        // 196.
        float leftMm = (marginLeftMinMm / MM_PER_INCH) * 1000;
        float topMm = (marginTopMinMm / MM_PER_INCH) * 1000;
        float rightMm = (marginRightMinMm / MM_PER_INCH) * 1000;
        float bottomMm = (marginBottomMinMm / MM_PER_INCH) * 1000;


        PrintAttributes.Margins margin = new PrintAttributes.Margins((int) leftMm,//
                (int) topMm,//
                (int) rightMm,//
                (int) bottomMm);

        return margin;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void applyMargins(PrintAttributes.Margins margins) {

        // The reverse conversion keeps fractions: 196 mils gives 196 / 1000 * 25.4 = 4.978 mm.
        this.marginLeftMinMm = ((margins.getLeftMils() / 1000.0f) * MM_PER_INCH);
        this.marginRightMinMm = ((margins.getRightMils() / 1000.0f) * MM_PER_INCH);
        this.marginTopMinMm = ((margins.getTopMils() / 1000.0f) * MM_PER_INCH);
        this.marginBottomMinMm = ((margins.getBottomMils() / 1000.0f) * MM_PER_INCH);

    }


    /**
     * 读取当前正在打印的属性
     *
     * @param attributes
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void readAttributes(PrintAttributes attributes) {
        PrintAttributes.MediaSize ms = attributes.getMediaSize();
        // Page size is truncated to whole millimetres: an A4 width of 8268 mils gives 210.007,
        // stored as 210.
        this.widthMm = (int) ((ms.getWidthMils() / 1000.0f) * MM_PER_INCH);
        this.heightMm = (int) ((ms.getHeightMils() / 1000.0f) * MM_PER_INCH);

        // Margins stay as float millimetres, unlike the page size.
        PrintAttributes.Margins margins = attributes.getMinMargins();
        this.marginLeftMinMm = ((margins.getLeftMils() / 1000.0f) * MM_PER_INCH);
        this.marginRightMinMm = ((margins.getRightMils() / 1000.0f) * MM_PER_INCH);
        this.marginTopMinMm = ((margins.getTopMils() / 1000.0f) * MM_PER_INCH);
        this.marginBottomMinMm = ((margins.getBottomMils() / 1000.0f) * MM_PER_INCH);


        PrintAttributes.Resolution res = attributes.getResolution();
        this.verticalDpi = res.getVerticalDpi();
        this.horizontalDpi = res.getHorizontalDpi();

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private PrintAttributes toPrintAttributes() {
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        // Colour mode is always monochrome.
        builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        // The resolution's id and label are both fixed; only the two dpi values come from the
        // fields.
        PrintAttributes.Resolution rs = new PrintAttributes.Resolution("PDF", "PDF", this.horizontalDpi, this.verticalDpi);
        builder.setResolution(rs);


        // Zero minimum margins are set whatever the margin fields hold.
        PrintAttributes.Margins margins = new PrintAttributes.Margins(0, 0, 0, 0);
        builder.setMinMargins(margins);


        // The default 210 by 297 mm gives 8267 by 11692 mils after truncation, with the id
        // "size:210*297mm".
        PrintAttributes.MediaSize ms = new PrintAttributes.MediaSize("size:" + this.widthMm + "*" + this.heightMm + "mm", "label", (int) ((this.widthMm / MM_PER_INCH) * 1000), (int) ((this.heightMm / MM_PER_INCH) * 1000));


        builder.setMediaSize(ms);
        PrintAttributes attr = builder.build();
        return attr;
    }

    private boolean isPortrait() {
        // A square page counts as portrait.
        if (this.heightMm >= this.widthMm) {
            return true;
        }
        return false;
    }
}
