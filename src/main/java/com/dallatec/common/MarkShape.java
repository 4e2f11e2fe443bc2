/*
 * A static drawing helper for the triangle a mark is shown as.
 */
package com.dallatec.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The shape a record mark is drawn as.
 */
public final class MarkShape {

    /**
     * A filled triangle in the box, its point on the top edge's middle.
     */
    public static void drawMarker(Canvas canvas, float left, float top, float right, float bottom, Paint paint) {
        Path path = new Path();
        path.moveTo((left + right) / 2, top);
        path.lineTo(right, bottom);
        path.lineTo(left, bottom);
        path.close();
        // The paint is left set to FILL after the call, which changes it for the caller too.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }
}
