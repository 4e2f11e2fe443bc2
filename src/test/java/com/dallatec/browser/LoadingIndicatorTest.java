/*
 * Drives LoadingIndicator by hand and shifts startTime back 2 s instead of waiting. The text stays
 * while the indicator is active; once inactive, it clears only after its timeout has passed. Each
 * step is checked by drawing into a 100 by 50 bitmap.
 */
package com.dallatec.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadingIndicatorTest {

    @Test
    public void textStaysWhileActiveAndClearsAfterTheTimeout() {
        LoadingIndicator indicator = new LoadingIndicator();
        assertTrue(indicator.isEmpty());
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        indicator.setBounds(new Rect(0, 0, 100, 50));
        indicator.draw(canvas);
        // Nothing is shown yet, so the corner pixel stays transparent.
        assertEquals(0, bitmap.getPixel(2, 2));

        indicator.show("next mark");
        indicator.draw(canvas);
        assertEquals(0xFF000000, bitmap.getPixel(2, 2));
        // Moving the start 2 s back puts it past the timeout without sleeping.
        indicator.startTime -= 2000;
        // Past the timeout, but still active.
        indicator.draw(canvas);
        assertFalse(indicator.isEmpty());

        // Inactive, as the mark thread leaves it: cleared only once the timeout has passed.
        indicator.show("next mark");
        // show leaves the indicator active, so active is cleared by hand afterwards.
        indicator.active = false;
        indicator.draw(canvas);
        assertFalse(indicator.isEmpty());
        indicator.startTime -= 2000;
        indicator.draw(canvas);
        assertTrue(indicator.isEmpty());
    }
}
