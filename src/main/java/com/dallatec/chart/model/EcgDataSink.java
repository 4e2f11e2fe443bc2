package com.dallatec.chart.model;

/**
 * Where EcgMonitor puts what it takes in and works out.
 */
public interface EcgDataSink {
    /**
     * Adds one entry of the given type for the given package; returns the slot it is kept in.
     */
    int put(long packageNumber, int type, Object value);
}
