/*
 * Owns the data path of a chart: one EcgMonitor that collects samples into a result buffer, one
 * DisplayBuffer that draws from it, and an optional DataWriter that records it. The writer exists
 * only between startWriting and stopWriting. The sample listener is kept here so each new writer
 * is given it. Display refreshes and state callbacks are fed the monitor's result buffer.
 */
package com.dallatec.chart;

import com.dallatec.chart.model.DataBuffers;
import com.dallatec.chart.model.DataWriter;
import com.dallatec.chart.model.DisplayBuffer;
import com.dallatec.chart.model.EcgMonitor;
import com.dallatec.chart.model.SampleListener;
import com.dallatec.chart.model.StateCallback;

import java.io.IOException;

public final class ChartModel {

    public EcgMonitor dataBuffer = new EcgMonitor();
    public DisplayBuffer displayConfig = new DisplayBuffer();
    public DataWriter writer;
    public SampleListener sampleListener;

    /**
     * The monitor is returned through its SampleBuffer type, so EcgMonitor must be a SampleBuffer.
     */
    private DataBuffers.SampleBuffer getDataBuffer() {
        return this.dataBuffer;
    }

    private void reloadConfig() throws Exception {
        this.dataBuffer.reloadConfig();
    }

    private void loadSettings() {
        this.dataBuffer.loadSettings();
    }

    /**
     * A running writer is closed first. The new writer is bound to the result buffer and the
     * listener and opened before the monitor loads settings and starts, so a failing open throws
     * before the monitor is started.
     */
    private void startWriting(long recordId, String recordName) throws IllegalArgumentException, IOException {
        getClass().getSimpleName();
        if (this.writer != null) {
            stopWriting();
        }
        this.writer = new DataWriter();
        this.writer.setSampleBuffer(this.dataBuffer.resultBuffer);
        this.writer.setSampleListener(this.sampleListener);
        this.writer.open();
        this.dataBuffer.loadSettings();
        this.dataBuffer.start(recordId, recordName);
    }

    /**
     * The monitor is stopped even when no writer exists. The writer is closed and cleared, so a
     * second call only stops the monitor again.
     */
    public final void stopWriting() throws IOException {
        this.dataBuffer.stop();
        if (this.writer != null) {
            this.writer.close();
            this.writer = null;
        }
    }

    private static void reserveFirst() {}

    private static void reserveSecond() {}

    private void refreshDisplay() {
        this.displayConfig.setSampleBuffer(this.dataBuffer.resultBuffer);
        this.displayConfig.refresh();
    }

    private void resetDisplay() {
        this.displayConfig.reset();
    }

    /**
     * Replaces any earlier monitor callback; the monitor holds just one.
     */
    private void setMonitorCallback(EcgMonitor.Callback callback) {
        this.dataBuffer.listener = callback;
    }

    private void setDisplayListener(DisplayBuffer.DisplayListener listener) {
        this.displayConfig.listenerA = listener;
        this.displayConfig.listenerB = listener;
        this.displayConfig.listenerC = listener;
        this.displayConfig.listenerD = listener;
        this.displayConfig.listenerE = listener;
        this.displayConfig.listenerF = listener;
        this.displayConfig.listenerG = listener;
        this.displayConfig.listenerH = listener;
        this.displayConfig.listenerI = listener;
        this.displayConfig.listenerJ = listener;
        this.displayConfig.listenerK = listener;
        this.displayConfig.listenerL = listener;
    }

    private void setSampleListener(SampleListener listener) {
        this.sampleListener = listener;
        if (this.writer != null) {
            this.writer.setSampleListener(listener);
        }
    }

    private void notifyListener(StateCallback callback) {
        if (callback == null) {
            return;
        }
        callback.setBuffer(this.dataBuffer.resultBuffer);
        callback.apply();
    }
}
