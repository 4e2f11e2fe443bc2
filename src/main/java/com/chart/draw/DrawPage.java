/*
 * Keeps a page's elements in an ordered list and draws them in that order, so later elements paint
 * over earlier ones.
 */
package com.chart.draw;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * One printed page: its elements, drawn in the order they were added.
 */
public abstract class DrawPage {

    /**
     * The list is public and mutable, so callers may also add to it directly.
     */
    public final ArrayList<DrawElement> elements = new ArrayList<DrawElement>();

    public void addElement(DrawElement element) {
        elements.add(element);
    }

    /**
     * Draws every element, scale being canvas units per millimetre.
     */
    public void draw(Canvas canvas, float scale) {
        for (DrawElement element : elements) {
            element.draw(canvas, scale);
        }
    }
}
