/*
 * Checks how DisplayBuffer hands EcgDataBuffer entries to its listeners by type: here type 0 goes
 * to listenerA and type 23 to listenerF. refresh replays the entries the buffer still holds to a
 * display attached late, and reset and clear each stop further deliveries.
 */
package com.dallatec.chart.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class DisplayBufferTest {

    @Test
    public void eachTypeGoesToItsSlotAndLateViewsGetTheEntriesHeld() {
        // Capacity 3, so after five puts only packages 2, 3 and 4 remain.
        EcgDataBuffer buffer = new EcgDataBuffer(3);
        List<String> seen = new ArrayList<>();
        DisplayBuffer display = new DisplayBuffer();
        display.listenerA = (packageNumber, type, value) -> seen.add("ecg " + packageNumber);
        display.listenerF = (packageNumber, type, value) -> seen.add("beat " + packageNumber);
        for (long p = 0; p < 5; p++) {
            buffer.put(p, 0, new short[]{1});
        }
        // the oldest entries gave way
        display.setSampleBuffer(buffer);
        // setSampleBuffer alone delivers nothing; refresh replays the held entries oldest first.
        display.refresh();
        assertEquals(Arrays.asList("ecg 2", "ecg 3", "ecg 4"), seen);

        // A type-23 entry with a null value still reaches listenerF.
        buffer.put(5, 23, null);
        // an empty slot drops its entries
        buffer.put(5, 22, new short[3]);
        assertEquals("beat 5", seen.get(3));
        assertEquals(4, seen.size());

        // After reset, new puts no longer reach the listeners.
        display.reset();
        buffer.put(6, 0, new short[]{1});
        assertEquals(4, seen.size());
        buffer.clear();
        display.setSampleBuffer(buffer);
        // The buffer was cleared, so refresh has nothing to replay.
        display.refresh();
        assertEquals(4, seen.size());
    }
}
