/*
 * Tallies the codes in one pass with a map and keeps track of the current leader as it goes.
 */
package com.dallatec.browser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts over the analysis codes of beats.
 */
public final class BeatStatistics {

    /**
     * The code that occurs most often, the first to reach that count on a tie; -1 for no codes.
     */
    public static int mostFrequent(List<Short> codes) {
        Map<Short, Integer> counts = new HashMap<>();
        int best = -1;
        int bestCount = 0;
        for (Short code : codes) {
            int count = counts.merge(code, 1, Integer::sum);
            // The test is strictly greater, so for codes 3, 5, 5, 3 the code 5 reaches 2 first and
            // stays the best.
            if (count > bestCount) {
                bestCount = count;
                best = code;
            }
        }
        return best;
    }
}
