package com.dallatec.chart;

/**
 * The acquisition settings shared by the device, the processors and the views. One instance per
 * process.
 */
public final class AppConfig {

    private static AppConfig instance;

    // Scale from the device's amplitude units to microvolts.
    public float gain = 1.0F;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    // Read by WaveformScale: the samples drawn per second of sweep (sampleCount), and the rate its
    // amplitude scale is figured with (sampleRate).
    public int sampleRate;
    public int sampleCount;
}
