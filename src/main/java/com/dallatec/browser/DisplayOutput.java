/*
 * Draws a channel as line segments under a shared vertical scale, along with the calibration pulse
 * and the lead name. The two static methods take the same x, y and pixelsPerMillivolt, so the
 * label lines up with the pulse.
 */
package com.dallatec.browser;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the channels, their 1 mV calibration pulses and lead names onto the view's canvas.
 */
public final class DisplayOutput {

    /**
     * Set by WaveformScale from the gain: the pixels that 1000 sample units span.
     */
    public float samplesPerPixel;

    /**
     * Sample i is drawn at x = i + offsetLeft, only between left and right, and a value v at
     * y - v * samplesPerPixel / 1000, so positive values rise above the baseline y.
     */
    public final void drawChannel(Canvas canvas, ChannelData channel, int left, int right, int offsetLeft, int y, Paint paint) {
        if (channel == null || channel.samples == null) {
            return;
        }
        short[] samples = channel.samples;
        // first and last clip the sample indices to the visible x range: with left 0, right 500,
        // offsetLeft -100 and 1000 samples, samples 100 to 599 are drawn at x 0 to 499.
        int first = Math.max(0, left - offsetLeft);
        int last = Math.min(samples.length, right - offsetLeft);
        // Fewer than two samples make no segment, and a negative span would also make the array
        // size below negative.
        if (last - first < 2) {
            return;
        }
        float scale = this.samplesPerPixel / 1000.0F;
        // Each segment takes four floats, x0 y0 x1 y1, so the whole trace goes to the canvas in
        // one drawLines call.
        float[] lines = new float[(last - first - 1) * 4];
        int n = 0;
        for (int i = first + 1; i < last; i++) {
            lines[n++] = i - 1 + offsetLeft;
            lines[n++] = y - samples[i - 1] * scale;
            lines[n++] = i + offsetLeft;
            lines[n++] = y - samples[i] * scale;
        }
        canvas.drawLines(lines, paint);
    }

    /**
     * A 1 mV pulse standing on the baseline y: pixelsPerMillivolt tall and half as wide, with a
     * quarter of its width of baseline before and after it.
     */
    public static void drawCalibration(Canvas canvas, Paint paint, int x, int y, double pixelsPerMillivolt) {
        float height = (float) pixelsPerMillivolt;
        // Steps are eighths of the height: one step of baseline, four across the top, then one
        // more of baseline; 80 px gives 10-px steps.
        float step = height / 8.0F;
        float top = y - height;
        canvas.drawLine(x, y, x + step, y, paint);
        canvas.drawLine(x + step, y, x + step, top, paint);
        canvas.drawLine(x + step, top, x + step * 5, top, paint);
        canvas.drawLine(x + step * 5, top, x + step * 5, y, paint);
        canvas.drawLine(x + step * 5, y, x + step * 6, y, paint);
    }

    /**
     * The name is written just right of the calibration pulse, level with its top.
     */
    public static void drawLeadName(Canvas canvas, Paint paint, int x, int y, String name, double pixelsPerMillivolt, float textSize) {
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        // The text starts 2 px past the pulse's width of 0.75 of pixelsPerMillivolt, with its
        // baseline one text size below the pulse top.
        canvas.drawText(name, x + (float) pixelsPerMillivolt * 0.75F + 2.0F, (float) (y - pixelsPerMillivolt) + textSize, paint);
    }
}
