/*
 * Namespace for the listener a view implements to receive the model's values one by one, then the
 * end.
 */
package com.dallatec.chart.model;

/**
 * The chart model's callbacks to the views.
 */
public final class ChartModel {

    /**
     * Takes the values the model hands on one at a time, and the end of the stream.
     */
    public interface ValueListener {
        void onValue(int value);

        void onFinish();
    }
}
