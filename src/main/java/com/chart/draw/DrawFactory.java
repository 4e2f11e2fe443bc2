/*
 * Builds LineElement values, and a grid element made of them, in millimetres; DrawPage later
 * scales them to the canvas.
 */
package com.chart.draw;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.chart.draw.shape.LineElement;

import java.util.ArrayList;

/**
 * Makes the elements of a printed page. All values are in millimetres.
 */
public final class DrawFactory {

    // The grid is drawn in 5 mm boxes, with thin grey lines.
    private static final float GRID_BOX = 5f;
    private static final float GRID_LINE_WIDTH = 0.1f;
    /**
     * The colour is plain RGB with no alpha, and LineElement makes it opaque when drawing.
     */
    private static final int GRID_COLOR = 0x999999;

    /**
     * Sets every field of a new LineElement: the width and the coordinates in millimetres, the
     * colour as RGB.
     */
    public static LineElement createLine(float width, int color, float x1, float y1, float x2, float y2) {
        LineElement line = new LineElement();
        line.width = width;
        line.color = color;
        line.x1 = x1;
        line.y1 = y1;
        line.x2 = x2;
        line.y2 = y2;
        return line;
    }

    /**
     * A line on every 5 mm of the rect, its edges included. The rect should be a whole number of
     * boxes.
     */
    public static DrawElement createGrid(RectF rect) {
        final ArrayList<LineElement> lines = new ArrayList<LineElement>();
        // Rounding turns a near-whole count such as 49.99 / 5 = 9.998 into 10 columns, which gives
        // 11 vertical lines at left, left + 5, up to left + 50.
        int columns = Math.round(rect.width() / GRID_BOX);
        int rows = Math.round(rect.height() / GRID_BOX);
        for (int i = 0; i <= columns; i++) {
            float x = rect.left + i * GRID_BOX;
            lines.add(createLine(GRID_LINE_WIDTH, GRID_COLOR, x, rect.top, x, rect.bottom));
        }
        for (int i = 0; i <= rows; i++) {
            float y = rect.top + i * GRID_BOX;
            lines.add(createLine(GRID_LINE_WIDTH, GRID_COLOR, rect.left, y, rect.right, y));
        }
        // The lines are built once here; the returned element only redraws them at each call's
        // scale.
        return new DrawElement() {
            @Override
            public void draw(Canvas canvas, float scale) {
                for (LineElement line : lines) {
                    line.draw(canvas, scale);
                }
            }
        };
    }
}
