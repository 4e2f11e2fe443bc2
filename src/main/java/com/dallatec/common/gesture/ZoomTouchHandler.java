/*
 * Keeps the finger spread at the last step as a baseline: the second finger going down records it,
 * each move compares the current spread with it, and each step resets it to the current spread.
 * Only pointers 0 and 1 are measured, and any finger lifting ends the pinch.
 */
package com.dallatec.common.gesture;

import android.view.MotionEvent;

/**
 * Turns two-finger pinches into zoom steps for the listener. Each time the distance between the
 * fingers has grown or shrunk by half since the last step, one step is made: horizontal when the
 * fingers lie more than twice as far apart across as up and down, vertical the other way round,
 * and both at once in between.
 */
public final class ZoomTouchHandler {
    static final float STEP = 1.5F;

    public ZoomListener listener;
    private float startX;
    private float startY;
    private boolean pinching;

    public final void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger going down keeps the baseline as it was.
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    startX = Math.abs(event.getX(1) - event.getX(0));
                    startY = Math.abs(event.getY(1) - event.getY(0));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2 && listener != null) {
                    step(Math.abs(event.getX(1) - event.getX(0)), Math.abs(event.getY(1) - event.getY(0)));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                break;
            default:
                break;
        }
    }

    private void step(float x, float y) {
        double start = Math.hypot(startX, startY);
        double now = Math.hypot(x, y);
        // With a baseline of 100 px, a step in needs 150 px and a step out less than about 66.7
        // px.
        boolean in = now >= start * STEP;
        if (!in && now > start / STEP) {
            return;
        }
        // 120 across and 50 down counts as horizontal, while 90 across and 50 down counts as both.
        if (x > 2 * y) {
            if (in) listener.onZoomInHorizontal(); else listener.onZoomOutHorizontal();
        } else if (y > 2 * x) {
            if (in) listener.onZoomInVertical(); else listener.onZoomOutVertical();
        } else if (in) {
            listener.onZoomIn();
        } else {
            listener.onZoomOut();
        }
        // Resetting the baseline means each further step needs another factor of 1.5.
        startX = x;
        startY = y;
    }
}
