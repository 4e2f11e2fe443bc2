/*
 * Holds a pixel density and per-axis scale factors that subclasses set. It converts between pixels
 * and units by multiplying or dividing by the scale for each axis.
 */
package com.dallatec.chart;

public abstract class ScaleConverter {
    protected float pixelsPerUnit;
    protected float scaleX;
    protected float scaleY;

    private float scaleToX(float pixels) {
        return pixels * this.scaleX;
    }

    private float scaleToY(float pixels) {
        return pixels * this.scaleY;
    }

    /**
     * This is float division, so a zero scale gives Infinity or NaN rather than throwing.
     */
    private float unscaleX(float units) {
        return units / this.scaleX;
    }

    private float unscaleY(float units) {
        return units / this.scaleY;
    }

    public final float getPixelsPerUnit() {
        return this.pixelsPerUnit;
    }

    private static float quotient(float a, float b) {
        return a / b;
    }

    private static float product(float a, float b) {
        return a * b;
    }

    public final float getScaleX() {
        return this.scaleX;
    }

    public final float getScaleY() {
        return this.scaleY;
    }

    private static float multiply(float a, float b) {
        return a * b;
    }
}
