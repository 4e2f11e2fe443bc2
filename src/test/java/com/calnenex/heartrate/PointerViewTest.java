/*
 * Renders the heart-rate pointer view into a bitmap and samples pixels to find where the pointer
 * points. Each onValue turns the pointer by the percent change from the previous value, held to a
 * maximum; a very large value resets it. setDegree sets the angle directly. Each step is checked
 * by looking for the pointer's colour at a point along the expected direction.
 */
package com.calnenex.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointerViewTest {
    // The placeholder pointer's colour.
    private static final int POINTER = 0xFFD32F2F;

    // A 200 x 200 view puts the 120 x 60 dial at (40, 70), so the pointer turns about (100, 130).
    private static Bitmap draw(PointerView view) {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void pointerTurnsByThePercentChangeAndResets() {
        PointerView view = new PointerView(RuntimeEnvironment.getApplication(), null);
        int exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        // Measuring and laying out at 200 x 200 fixes the dial position that the pixel checks rely
        // on.
        view.measure(exactly, exactly);
        view.layout(0, 0, 200, 200);
        // At rest the pointer lies flat to the left (-90 degrees), shifted 5 px right.
        assertEquals(POINTER, draw(view).getPixel(70, 130));

        // The first value is only remembered; 800 to 880 is 10 percent, 75 degrees: -15 from upright.
        view.onValue(800);
        assertEquals(POINTER, draw(view).getPixel(70, 130));
        view.onValue(880);
        Bitmap turned = draw(view);
        // -15 from upright points up and a little left: (91, 96) lies on that line from the pivot
        // at (100, 130), and the resting pixel is now clear.
        assertEquals(POINTER, turned.getPixel(91, 96));
        assertNotEquals(POINTER, turned.getPixel(70, 130));

        // 880 to 1200 is 36 percent, held at 24: 180 degrees, flat to the right, shifted 5 px left.
        view.onValue(1200);
        // At 7.5 degrees per percent, the held 24 percent turns 180 degrees from the resting -90.
        assertEquals(POINTER, draw(view).getPixel(130, 130));

        // 10000 resets; the next value is only remembered again.
        view.onValue(10000);
        view.onValue(880);
        assertEquals(POINTER, draw(view).getPixel(70, 130));

        // setDegree takes 0 to 180 and ignores the rest.
        view.setDegree(90);
        view.setDegree(181);
        view.setDegree(-1);
        // 90 points straight up; the two out-of-range calls leave it there, so (100, 95) above the
        // pivot has the pointer's colour.
        assertEquals(POINTER, draw(view).getPixel(100, 95));
    }
}
