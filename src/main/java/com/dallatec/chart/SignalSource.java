/*
 * Two calls bracketing one acquisition, implemented by a signal's producer.
 */
package com.dallatec.chart;

/**
 * Something that acquires a signal and can be started and stopped.
 */
public interface SignalSource {
    void startAcquisition();

    void stopAcquisition();
}
