package com.velraria.ecg.parser;

/**
 * Told once for each waveform packet that PacketDecoder reads.
 */
public interface DecoderListener {

    /**
     * True when a lead has lost contact. A waveform packet that fails to read also reports false.
     */
    void onStatus(boolean signalLost);
}
