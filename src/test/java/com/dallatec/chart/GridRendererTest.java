/*
 * Renders a grid into a real RGB_565 bitmap under native graphics and reads pixels back. The
 * background is white, thin lines mark each cell, thick 2-pixel lines mark every fifth cell, and a
 * non-positive size gives null.
 */
package com.dallatec.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridRendererTest {
    // -546645 (0xF7A8AB) as RGB_565 stores it.
    private static final int THICK = 0xFFF7AAAD;

    @Test
    public void gridHasThinCellLinesAndThickLinesEveryFifthCell() {
        // Cells are 5 px on a 60 × 40 bitmap, so thin lines fall at multiples of 5 and thick ones
        // at multiples of 25.
        Bitmap grid = GridRenderer.createGridBitmap(60, 40, 5f, 5f);
        assertEquals(Bitmap.Config.RGB_565, grid.getConfig());
        assertEquals(60, grid.getWidth());
        // −1 is opaque white as an ARGB int; (2, 2) lies inside the first cell.
        assertEquals(-1, grid.getPixel(2, 2));
        // Thick 2-pixel lines at x = 25 and 50 and y = 25, over the whole bitmap.
        assertEquals(THICK, grid.getPixel(25, 12));
        assertEquals(THICK, grid.getPixel(50, 39));
        // Rows 24 and 25 both hold the thick colour, so the 2-pixel line at y = 25 covers both
        // rows.
        assertEquals(THICK, grid.getPixel(12, 24));
        assertEquals(THICK, grid.getPixel(57, 25));
        // Thin lines at the other cells.
        int thin = grid.getPixel(5, 12);
        assertNotEquals(-1, thin);
        assertNotEquals(THICK, thin);
        // The thin horizontal line at y = 35 has the same colour as the thin vertical line at x =
        // 5.
        assertEquals(thin, grid.getPixel(12, 35));

        // A zero width or a negative height gives no bitmap.
        assertNull(GridRenderer.createGridBitmap(0, 40, 5f, 5f));
        assertNull(GridRenderer.createGridBitmap(60, -1, 5f, 5f));
    }
}
