package com.chart.draw;

import android.graphics.Canvas;

/**
 * One thing drawn on a printed page. Positions and widths are in millimetres from the page's top
 * left corner.
 */
public abstract class DrawElement {

    /**
     * Draws onto the canvas, scale being canvas units per millimetre.
     */
    public abstract void draw(Canvas canvas, float scale);
}
