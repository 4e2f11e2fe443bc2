/*
 * Keeps the strip's rect and the two marks on either side of the screen, which
 * EcgRecord.updateMarkSelector writes. onTap then reads them to say which way a jump is possible.
 */
package com.dallatec.browser;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.LinkedList;

/**
 * Follows the record's marks around the screen: the last mark before its left edge and the first
 * after its right edge, which a tap on the mark strip jumps to.
 */
public final class MarkerTracker {
    final Rect bounds = new Rect();
    public Mark previousMark;
    public Mark nextMark;

    /**
     * EcgRecord.updateMarkSelector finds the marks either side of the screen; until then there
     * are none.
     */
    public final void init(LinkedList marks, long startTime, float frequency) {
        this.previousMark = null;
        this.nextMark = null;
    }

    public final void setBounds(Rect rect) {
        // Copies the rect's values, so later changes to the caller's Rect do not move the strip.
        this.bounds.set(rect);
    }

    /**
     * 1 for a tap on the strip's left half while a mark lies before the screen, 2 for its right
     * half while one lies after it, else 0.
     */
    public final int onTap(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Rect.contains excludes the right and bottom edges.
        if (!bounds.contains(x, y)) {
            return 0;
        }
        // The centre column itself counts as part of the right half.
        if (x < bounds.centerX()) {
            return previousMark != null ? 1 : 0;
        }
        return nextMark != null ? 2 : 0;
    }
}
