/*
 * Strokes one line onto a canvas, turning its millimetre width and end points into canvas units by
 * the given scale.
 */
package com.chart.draw.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.chart.draw.DrawElement;

/**
 * A straight line from (x1,y1) to (x2,y2), width in millimetres. The color is RGB and always
 * drawn opaque, so 0 is black.
 */
public final class LineElement extends DrawElement {

    public float width;
    public int color;
    public float x1;
    public float y1;
    public float x2;
    public float y2;

    @Override
    public void draw(Canvas canvas, float scale) {
        // A new Paint is made for each draw, so no state is shared between calls.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width * scale);
        // Setting the top byte forces full alpha, so 0x999999 becomes 0xFF999999.
        paint.setColor(0xFF000000 | color);
        canvas.drawLine(x1 * scale, y1 * scale, x2 * scale, y2 * scale, paint);
    }
}
