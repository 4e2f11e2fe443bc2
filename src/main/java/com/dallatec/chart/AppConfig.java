/*
 * A lazily made singleton whose public fields are written by the parsers and loaders and read by
 * the writer and the views. Only the creation is guarded; the fields themselves are read and
 * written without a lock.
 */
package com.dallatec.chart;

import com.dallatec.browser.ChannelModes;

/**
 * The acquisition settings shared by the device, the processors and the views. One instance per
 * process.
 */
public final class AppConfig {

    private static AppConfig instance;

    // Scale from the device's amplitude units to microvolts.
    public float gain = 1.0F;

    // What a record holds, read by TypeInfoMapper.buildTypeInfo. A null ecgChannel means no ECG.
    public ChannelModes.EcgChannel ecgChannel;
    public int ecgSampleRate;
    public int ecgSampleCount;
    public boolean accelerateEnabled;
    public int accelerateRate;
    public boolean temperatureEnabled;
    public ChannelModes.Filter filter;

    /**
     * Synchronized so that two threads asking at once get the same instance; nothing in this class
     * replaces it afterwards.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    // The device's mode from its configuration record, set by DeviceInfoParser.parse.
    public int mode;

    // The channel layout the device reports, in EcgChannel's order (0 one channel, 1 three, 2
    // eight), as EcgConfig numbers its modes; another value leaves the layout as it was.
    public void setChannelMode(int channelMode) {
        // For example 2 picks values()[2], while -1 or the layout count itself fails the bounds
        // check.
        if (channelMode >= 0 && channelMode < ChannelModes.EcgChannel.values().length) {
            ecgChannel = ChannelModes.EcgChannel.values()[channelMode];
        }
    }

    // Read by WaveformScale: the samples drawn per second of sweep (sampleCount), and the rate its
    // amplitude scale is figured with (sampleRate).
    public int sampleRate;
    public int sampleCount;
}
