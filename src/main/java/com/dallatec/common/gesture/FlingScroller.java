/*
 * fling or startAutoScroll sets a speed and calls onStart, the owner then calls update once per
 * frame, and stop halts the motion early. A speed of 0 is the only idle state. A fling ends by
 * itself with onFinish, while an automatic scroll ends only through stop, with onStop.
 */
package com.dallatec.common.gesture;

import android.os.SystemClock;

/**
 * Keeps a view moving after a fling, or scrolling on its own, one update per drawn frame. The
 * callback's pixels per second of record are the unit: a fling slows by two seconds of record
 * each second until it stops, an automatic scroll runs at one (slow) or four (fast) seconds of
 * record a second. Each update hands the distance moved since the last one to onMove, positive
 * towards later times.
 */
public final class FlingScroller {
    static final float FRICTION = 2.0F;
    static final float STOP_SPEED = 10.0F;

    public interface Callback {
        void onMove(float distance);

        float getPixelsPerSecond();

        void onStart();

        void onStop();

        void onFinish();
    }

    private final Callback callback;
    // Pixels a second, positive towards later times, and whether it is an automatic scroll.
    private float speed;
    private boolean auto;
    private long lastTime;

    public FlingScroller(Callback callback) {
        this.callback = callback;
    }

    /**
     * The velocity of the finger, so a fling to the right moves towards earlier times.
     */
    public final void fling(float velocityX) {
        start(-velocityX, false);
    }

    /**
     * Mode 1 is fast, any other slow.
     */
    public final void startAutoScroll(int mode) {
        // At 50 pixels per second of record, fast mode runs at 200 px/s.
        start(callback.getPixelsPerSecond() * (mode == 1 ? 4 : 1), true);
    }

    private void start(float speed, boolean auto) {
        this.speed = speed;
        this.auto = auto;
        // Starting the clock here makes the first update move by the time passed since the start.
        this.lastTime = SystemClock.uptimeMillis();
        callback.onStart();
    }

    public final void update() {
        if (speed == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        float seconds = (now - lastTime) / 1000.0F;
        lastTime = now;
        callback.onMove(speed * seconds);
        if (auto) {
            return;
        }
        // For example, at 50 px per second of record and a 16 ms frame, a speed of 1000 loses 1.6
        // px/s in one update.
        float slowdown = FRICTION * callback.getPixelsPerSecond() * seconds;
        // A fling started at speed 0 never reaches this point, so it gets onStart but no onFinish.
        if (Math.abs(speed) <= Math.max(slowdown, STOP_SPEED)) {
            speed = 0;
            callback.onFinish();
        } else {
            speed -= Math.signum(speed) * slowdown;
        }
    }

    public final void stop() {
        if (speed != 0) {
            speed = 0;
            callback.onStop();
        }
    }
}
