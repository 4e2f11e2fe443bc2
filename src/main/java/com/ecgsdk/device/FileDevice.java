/*
 * Adapts a FileReplayer to the EcgDevice calls: start and stop map to play and stop, connection
 * means a reader is present, streaming and recording both mean the replay is playing, and name and
 * duration come from the reader's source.
 */
package com.ecgsdk.device;

import com.calnenex.file.reader.FileReplayer;
import com.dallatec.chart.EcgDevice;

/**
 * Replays an ECG file into the pipeline (connect type 500000). EcgSdk.loadAssetFile hands the
 * parsed file to replayer and calls play; the data goes in once the device is attached.
 */
public final class FileDevice extends EcgDevice {
    public FileReplayer replayer = new FileReplayer();

    public FileDevice() {
        connectType = 500000;
    }

    public void play() {
        // Hands this device to the replayer along with the call.
        replayer.play(this);
    }

    @Override
    public void startAcquisition() {
        play();
    }

    @Override
    public void stopAcquisition() {
        replayer.stop();
    }

    @Override
    public boolean isConnected() {
        return replayer.reader != null;
    }

    @Override
    public boolean isStreaming() {
        return replayer.playing;
    }

    @Override
    public boolean isRecording() {
        return replayer.playing;
    }

    /**
     * The time of the block played last.
     */
    @Override
    public long getDurationMs() {
        // 0 before any reader is set.
        return replayer.reader == null ? 0L : replayer.reader.source.parser.blockTime;
    }

    @Override
    public String getDeviceName() {
        // Empty before a file is loaded, so callers always get a string.
        return replayer.reader == null ? "" : replayer.reader.source.fileName;
    }

    @Override
    public String getSerialNumber() {
        return "";
    }

    @Override
    public String getFirmwareVersion() {
        return "";
    }

    // A file has no options.
    @Override
    public void setValueAt(int i, boolean z) {
    }

    @Override
    public float getValueAt(int i) {
        return 0;
    }

    @Override
    public void reset() {
    }

    @Override
    public void calibrate() {
    }

    @Override
    public void configure() {
    }
}
