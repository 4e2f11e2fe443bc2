/*
 * Checks that the frame-rate counter reports through its listener once per interval. Frames
 * counted before the clock starts carry into the first report. Reset and a new interval length
 * clear the state.
 */
package com.calnenex.fps;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FpsCounterTest {

    @Test
    public void fpsIsReportedOncePerIntervalWithCarriedFrames() {
        FpsCounter counter = new FpsCounter("test");
        List<Float> updates = new ArrayList<>();
        counter.listener = updates::add;
        // The first call only starts the clock; its frames carry into the interval.
        counter.countFrames(1000);
        assertEquals(0, updates.size());
        // 100 seconds have passed since the clock started.
        counter.lastTimeMs = System.currentTimeMillis() - 100000;
        counter.countFrames(1000);
        assertEquals(1, updates.size());
        // 2000 frames over 100 seconds give 20 per second; toString shows the rate and the 1 s
        // interval.
        assertEquals(20f, updates.get(0), 0.05f);
        assertEquals("20.0(1s)", counter.toString());
        // A new interval has begun, so these frames report nothing yet.
        counter.countFrames(5);
        assertEquals(1, updates.size());

        counter.reset();
        counter.setIntervalSeconds(8);
        assertEquals("0.0(8s)", counter.toString());
        counter.countFrames(5);
        // After reset the first call again only starts the clock, so nothing new is reported.
        assertEquals(1, updates.size());
    }
}
