package com.dallatec.chart.model;

/**
 * The channel a device's data comes in by.
 */
public final class DataChannel {

    /**
     * The buffer a device writes into, DataBuffers.SampleBuffer, under the name its receiver
     * implements.
     */
    public interface Listener extends DataBuffers.SampleBuffer {
    }
}
