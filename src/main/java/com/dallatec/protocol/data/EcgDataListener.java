/*
 * Receives what BluetoothConnection decodes from the device, on the thread that delivers the
 * link's bytes, so a slow callback delays later packets and the release of waiting requests.
 */
package com.dallatec.protocol.data;

/**
 * What the device sends, as BluetoothConnection decodes it.
 */
public interface EcgDataListener {

    void onRawData(short[] samples);

    long getSampleIndex();

    void onLowBattery();

    void onResetData();

    void onRestoreDefaults();

    /**
     * The six-entry configuration record that EcgConfig.applyConfig reads.
     */
    void onDeviceInfo(short[] config);

    /**
     * data[0] is a status code; the packet type is passed as the channel.
     */
    void onChannelData(int channel, short[] data);

    /**
     * Taken from the first value of a device info packet.
     */
    void onChannelMode(int channelMode);

    /**
     * Built from the version packet's values, one character per value.
     */
    void onVersion(String version);

    /**
     * One frame of samples from a waveform packet.
     */
    void onEcgData(short[] samples);

    void onStopped();

    void onFatalError();

    void onUnsupported();

    void onConnectionChanging();

    void onReconnect();

    void onTerminated();

    void onStreamStarted();

    void onConfigFailed();

    void onResumed();

    void onAddress();

    void onStartCommand();

    /**
     * True when the filter packet's first value is non-zero.
     */
    void onFilterState(boolean filterState);

    void onSignalLost(boolean state);
}
