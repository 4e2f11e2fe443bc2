/*
 * Checks FpsView's animation gate and frame-rate measurement through a subclass that only counts
 * drawContent calls. Before startAnimation, draw never reaches drawContent. While animating, every
 * draw does, and getFPS stays 0 until a measuring window has closed. Starting again resets the
 * rate, and stopAnimation closes the gate again. The other hooks are left empty so only the count
 * is observed.
 */
package com.dallatec.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FpsViewTest {

    static class CountingView extends FpsView {
        int drawn;

        CountingView(Context context) {
            super(context, null);
        }

        @Override
        public void drawContent(Canvas canvas) {
            drawn++;
        }

        @Override
        public void onPrepare() {
        }

        @Override
        public void onReset() {
        }

        @Override
        public void prepareFrame() {
        }

        @Override
        public void releaseResources() {
        }
    }

    @Test
    public void framesAreCountedOnlyWhileAnimating() throws InterruptedException {
        CountingView view = new CountingView(RuntimeEnvironment.getApplication());
        // The frame rate is 50 by default, before any animation.
        assertEquals(50, view.getmFramePerSec());
        Canvas canvas = new Canvas();
        view.draw(canvas);
        assertEquals(0, view.drawn);

        view.startAnimation();
        long end = System.currentTimeMillis() + 5000;
        int frames = 0;
        // Draws every 10 ms until the view reports a rate or 5 s pass; frames counts the draws
        // made.
        while (System.currentTimeMillis() < end && view.getFPS() == 0) {
            view.draw(canvas);
            frames++;
            Thread.sleep(10);
        }
        // Every draw made while animating reached drawContent.
        assertEquals(frames, view.drawn);
        // One window of just over a second: the rate is the frames drawn in it.
        assertTrue(view.getFPS() > 0 && view.getFPS() < frames);

        // Starting again clears the rate; stopping ends the drawing.
        view.startAnimation();
        assertEquals(0, view.getFPS(), 0);
        view.stopAnimation();
        // After stopAnimation, draw no longer reaches drawContent, so the count stays at frames.
        view.draw(canvas);
        assertEquals(frames, view.drawn);
    }
}
