/*
 * Renders a chart background grid into an opaque bitmap: a white fill, then thin lines at every
 * cell and heavier lines at every fifth cell along both axes.
 */
package com.dallatec.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class GridRenderer {

    /**
     * Non-positive sizes return null, since Bitmap.createBitmap rejects them. RGB_565 has no
     * alpha, and the Color.WHITE fill is opaque.
     */
    public static Bitmap createGridBitmap(int width, int height, float cellWidth, float cellHeight) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(-8355712);
        // height is passed as yOffset, so vertical lines span the full height and horizontal lines
        // stop at the bottom edge.
        drawGrid(canvas, width, height, height, cellWidth, cellHeight, paint);
        return bitmap;
    }

    // Thin lines for every cell, thicker lines for every fifth cell.
    private static void drawGrid(Canvas canvas, int width, int height, int yOffset, float cellWidth, float cellHeight, Paint paint) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.0f);
        // The counts truncate, so a partial cell at an edge gets no line. For example, height 100
        // with 8-pixel cells gives 12 thin lines, and 12 / 5 = 2 heavy lines at 40 and 80.
        int horizontalCount = (int) (((float) height) / cellHeight);
        int verticalCount = (int) (((float) width) / cellWidth);
        paint.setColor(-404534);
        paint.setStrokeWidth(0.0f);
        // Indices start at 1, so no line is drawn on the top or left edge.
        for (int i = 1; i <= horizontalCount; i++) {
            float y = (((float) i) * cellHeight) + 0.0f;
            if (y >= 0.0f && y <= ((float) yOffset)) {
                canvas.drawLine(0.0f, y, (float) width, y, paint);
            }
        }
        for (int i2 = 1; i2 <= verticalCount; i2++) {
            float x = ((float) i2) * cellWidth;
            canvas.drawLine(x, 0.0f, x, (float) yOffset, paint);
        }
        paint.setColor(-546645);
        // A stroke width of 0 draws one-pixel hairlines whatever the canvas scale; the heavy pass
        // uses width 2 instead.
        paint.setStrokeWidth(2.0f);
        for (int i3 = 1; i3 <= horizontalCount / 5; i3++) {
            float y2 = (((float) (i3 * 5)) * cellHeight) + 0.0f;
            if (y2 >= 0.0f && y2 <= ((float) yOffset)) {
                canvas.drawLine(0.0f, y2, (float) width, y2, paint);
            }
        }
        for (int i4 = 1; i4 <= verticalCount / 5; i4++) {
            float x2 = ((float) (i4 * 5)) * cellWidth;
            canvas.drawLine(x2, 0.0f, x2, (float) yOffset, paint);
        }
        // After drawing, the paint is left in fill style with hairline width.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.0f);
    }
}
