package com.dallatec.chart.model;

/**
 * The buffer types the live pipeline hands out.
 */
public final class DataBuffers {

    /**
     * What a device writes its data into: EcgDevice.bufferSink, which ChartController sets to the
     * model's EcgMonitor on attach. EcgMonitor takes it in under the name DataChannel.Listener.
     */
    public interface SampleBuffer {
        /** The device starts its data over. */
        void onReset();

        /** One ECG frame, a value per channel (1, 3 or 8 channels). */
        void onEcgData(short[] samples);

        /** A status code the device reports. */
        void onEvent(int code);

        /** One three-axis acceleration sample. */
        void onAccSample(short accX, short accY, short accZ);

        /** One single sample the device filtered itself. */
        void onEcgSample(short sample);

        /** The signal is lost (true) or back (false). */
        void onFlagChanged(boolean flag);
    }
}
