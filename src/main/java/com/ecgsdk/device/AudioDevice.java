/*
 * Bridges the audio jack recorder to the chart pipeline: startAcquisition opens connector on the
 * calling thread and sets up the pipeline, then run reads 20 ms blocks and folds them into ECG
 * samples until running goes false or a read fails. running is shared by the caller and the
 * capture thread, and thread marks a capture started and not yet stopped. However the loop ends,
 * the capture thread itself releases the recorder.
 */
package com.ecgsdk.device;

import com.calnenex.process.SignalApi;
import com.dallatec.browser.ChannelModes;
import com.dallatec.chart.AppConfig;
import com.dallatec.chart.ChartController;
import com.dallatec.chart.EcgDevice;
import com.dallatec.chart.model.DataBuffers;
import com.ecgsdk.audio.connect.AudioConnector;

/**
 * The ECG device on the audio jack (connect type 200000). Its ECG comes in on the microphone line,
 * which connector records on a thread of its own; the audio samples of each ECG sample period
 * are averaged into one ECG sample, which goes into the pipeline as a single-channel frame. The
 * capture puts that layout and the ECG rate (SignalApi.ECG_SAMPLE_RATE) into AppConfig as it
 * starts. setTarget starts the capture, stopAcquisition ends it.
 */
public final class AudioDevice extends EcgDevice implements Runnable {
    /**
     * Its audioSet must be set before the capture starts, since connector.open reads it then.
     */
    public AudioConnector connector = new AudioConnector();
    // The device to listen to, as EcgSdk's setDevice gives it.
    public int deviceType;
    public String deviceId = "";
    private Thread thread;
    /**
     * Volatile because stopAcquisition clears it on the caller's thread while run reads it on the
     * capture thread.
     */
    private volatile boolean running;
    private long startTime;

    public AudioDevice() {
        connectType = 200000;
    }

    public void setTarget(int deviceType, String deviceId) {
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        // Starts capturing at once; while a capture runs, only the stored target changes.
        startAcquisition();
    }

    /**
     * Does nothing while a capture runs or when connector records nothing.
     */
    @Override
    public synchronized void startAcquisition() {
        // Opening first means a refused recorder leaves AppConfig and the buffers untouched.
        if (thread == null && connector.open()) {
            AppConfig config = AppConfig.getInstance();
            config.ecgChannel = ChannelModes.EcgChannel.ECG_1;
            config.ecgSampleRate = SignalApi.ECG_SAMPLE_RATE;
            try {
                // Rebuilds the buffers for the one-channel layout just set; a failure here is only
                // printed and the capture starts anyway.
                ChartController.getInstance().model.dataBuffer.reloadConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
            running = true;
            startTime = System.currentTimeMillis();
            thread = new Thread(this, "AudioDevice");
            thread.start();
        }
    }

    /**
     * Returns once the capture has ended and the recorder is released.
     */
    @Override
    public synchronized void stopAcquisition() {
        if (thread != null) {
            running = false;
            try {
                // The loop sees running only between reads, so this waits for the current block to
                // finish and the recorder to be released.
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        // 44100 / 50 = 882 samples, 20 ms of audio per read.
        short[] samples = new short[AudioConnector.SAMPLE_RATE / 50];
        int rate = AppConfig.getInstance().ecgSampleRate;
        // Steps by the ECG rate for each audio sample; an ECG sample is due each time it passes
        // the audio rate, so the ECG comes at its own rate whatever the ratio of the two.
        int phase = 0;
        long sum = 0;
        int count = 0;
        try {
            while (running) {
                int read = connector.read(samples);
                // A negative count is an AudioRecord error code; the loop ends and finally
                // releases the recorder.
                if (read < 0) {
                    break;
                }
                for (int i = 0; i < read; i++) {
                    sum += samples[i];
                    count++;
                    phase += rate;
                    // With an ECG rate of 500, for example, phase crosses 44100 every 88 or 89
                    // audio samples (44100 / 500 = 88.2), and the overshoot carries into the next
                    // run.
                    if (phase >= AudioConnector.SAMPLE_RATE) {
                        phase -= AudioConnector.SAMPLE_RATE;
                        DataBuffers.SampleBuffer sink = bufferSink;
                        if (sink != null) {
                            // count is at least 1 here, and the mean of shorts always fits back in
                            // a short.
                            sink.onEcgData(new short[]{(short) (sum / count)});
                        }
                        sum = 0;
                        count = 0;
                    }
                }
            }
        } finally {
            // Also clears running when a read error ended the loop, so isStreaming turns false,
            // while thread stays set until stopAcquisition; until then startAcquisition does
            // nothing.
            running = false;
            connector.close();
        }
    }

    @Override
    public boolean isConnected() {
        return thread != null;
    }

    @Override
    public boolean isStreaming() {
        return running;
    }

    @Override
    public boolean isRecording() {
        return running;
    }

    @Override
    public long getDurationMs() {
        return running ? System.currentTimeMillis() - startTime : 0L;
    }

    @Override
    public String getDeviceName() {
        return deviceId;
    }

    @Override
    public String getSerialNumber() {
        return deviceId;
    }

    @Override
    public String getFirmwareVersion() {
        return "";
    }

    // The audio device has no options.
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
