/*
 * A lazily made singleton that copies density and the dpi of each axis from the system display
 * metrics on first use and never reads them again.
 */
package com.dallatec.chart;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The screen's density and its pixels per millimetre, read once from the display. One instance
 * per process.
 */
public final class ScreenMetrics {

    private static ScreenMetrics instance;

    public float density;
    public float scaledDensity;
    // Dots per inch along X and Y.
    private float xdpi;
    private float ydpi;

    private ScreenMetrics(DisplayMetrics metrics) {
        this.density = metrics.density;
        this.scaledDensity = metrics.scaledDensity;
        this.xdpi = metrics.xdpi;
        this.ydpi = metrics.ydpi;
    }

    public static synchronized ScreenMetrics getInstance() {
        if (instance == null) {
            // Resources.getSystem gives the metrics of the whole display, not those of any one
            // window or context.
            instance = new ScreenMetrics(Resources.getSystem().getDisplayMetrics());
        }
        return instance;
    }

    public float getDensity() {
        return this.density;
    }

    // 25.4 mm to the inch: at 254 dpi this gives 10 px/mm.
    public float getPixelsPerMmX() {
        return this.xdpi / 25.4F;
    }

    /**
     * Kept apart from X because the dpi of the two axes can differ.
     */
    public float getPixelsPerMmY() {
        return this.ydpi / 25.4F;
    }
}
