/*
 * Keeps caliper state that startWithTarget sets, onTouchEvent updates and draw paints. draw
 * returns at once until start has run, so scale and area are always set by the time they are read.
 */
package com.dallatec.browser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.dallatec.common.gesture.GestureTarget;

/**
 * A caliper over the ECG while it is active: a touch sets its first line, dragging moves the
 * second, and the time between them is written at the top. With a target the value of the first
 * channel under the second line is written as well, in mV.
 */
public final class MeasureHelper {
    private boolean active;
    private WaveformScale scale;
    private Rect area;
    private GestureTarget target;
    private float firstX;
    private float secondX;
    private final Paint paint = new Paint();

    public final boolean isActive() {
        return active;
    }

    public final void start(WaveformScale scale, Rect area) {
        startWithTarget(scale, area, null);
    }

    public final void startWithTarget(WaveformScale scale, Rect area, GestureTarget target) {
        this.scale = scale;
        this.area = area;
        this.target = target;
        // Both lines start at the centre of the area, so the first reading is 0 ms.
        this.firstX = this.secondX = area.centerX();
        this.active = true;
    }

    public final void stop() {
        active = false;
    }

    public final void onTouchEvent(MotionEvent event) {
        // Only a down event moves the first line, while every event moves the second, so a fresh
        // touch starts at zero width.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            firstX = event.getX();
        }
        secondX = event.getX();
    }

    public final void draw(Canvas canvas) {
        if (!active) {
            return;
        }
        paint.setColor(0xFF0000FF);
        canvas.drawLine(firstX, area.top, firstX, area.bottom, paint);
        canvas.drawLine(secondX, area.top, secondX, area.bottom, paint);
        // The pixel distance times timePerPixel is rounded, so 100 px at 4 ms per pixel reads
        // 400ms.
        String text = Math.round(Math.abs(secondX - firstX) * scale.timePerPixel) + "ms";
        if (target != null) {
            // Reads channel 0 at the second line's x, measured from the area's left edge.
            short value = target.getMeasureValue(0, (int) secondX - area.left);
            // When the target returns 5000, no voltage text is added.
            if (value != 5000) {
                // The value is scaled by pixelStep / 1000 and divided by pixelsPerMillivolt;
                // String.format uses the default locale, so the decimal mark may be a comma.
                text += String.format(" %.2fmV", value * scale.pixelStep / 1000 / scale.pixelsPerMillivolt);
            }
        }
        // The text is 3 mm tall at the vertical pixel density.
        paint.setTextSize(scale.metrics.getPixelsPerMmY() * 3);
        // The text starts at the left of the two lines, one text height below the area top, so it
        // sits inside the area.
        canvas.drawText(text, Math.min(firstX, secondX), area.top + paint.getTextSize(), paint);
    }
}
