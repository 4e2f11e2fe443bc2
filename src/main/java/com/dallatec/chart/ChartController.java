/*
 * Single shared coordinator that joins an EcgDevice to a ChartModel. Attaching a device stops any
 * previous one, points the new device's buffer sink at the model's monitor, and passes on the
 * stored Handler if one is set. Recording, display refresh and listener wiring are handed to the
 * model's monitor, display buffer and writer. getInstance creates the instance lazily without
 * locking, so its first call should come from one thread.
 */
package com.dallatec.chart;

import android.os.Handler;

import com.dallatec.chart.model.DataWriter;
import com.dallatec.chart.model.DisplayBuffer;
import com.dallatec.chart.model.SampleListener;
import com.dallatec.chart.model.StateCallback;

import java.io.IOException;

public final class ChartController {

    static ChartController instance;
    public EcgDevice device;
    public Handler handler;
    public ChartModel model = new ChartModel();

    ChartController() {}

    public static ChartController getInstance() {
        if (instance == null) {
            instance = new ChartController();
        }
        return instance;
    }

    private static void reserveFirst() {}

    /**
     * The old device is stopped before the new one takes its place, so two devices never feed the
     * same monitor buffer. The handler is only passed on if already set; setHandler covers the
     * later case but dereferences the device, so it needs a device attached first or throws
     * NullPointerException.
     */
    public final EcgDevice attachDevice(EcgDevice newDevice) {
        if (this.device != null) {
            this.device.stopAcquisition();
            this.device = null;
        }
        this.device = newDevice;
        this.device.bufferSink = this.model.dataBuffer;
        if (this.handler != null) {
            this.device.setHandler(this.handler);
        }
        return this.device;
    }

    /**
     * Performs the same steps, in the same order, as attachDevice.
     */
    private EcgDevice replaceDevice(EcgDevice newDevice) {
        if (this.device != null) {
            this.device.stopAcquisition();
            this.device = null;
        }
        this.device = newDevice;
        this.device.bufferSink = this.model.dataBuffer;
        if (this.handler != null) {
            this.device.setHandler(this.handler);
        }
        return this.device;
    }

    private void setHandler(Handler handler) {
        this.handler = handler;
        this.device.setHandler(handler);
    }

    private void refreshDisplay() {
        ChartModel model = this.model;
        model.displayConfig.setSampleBuffer(model.dataBuffer.resultBuffer);
        model.displayConfig.refresh();
    }

    public final void resetDisplay() {
        this.model.displayConfig.reset();
    }

    /**
     * Order matters here. Any open writer is closed first, which also stops the monitor. The new
     * writer is then bound to the monitor's result buffer and listener and opened. Only after that
     * are settings loaded and the monitor started, so the writer is in place before samples flow.
     * If open throws, the monitor is not started and the unopened writer stays in the model.
     */
    private void startRecording(long recordId, String recordName) throws IllegalArgumentException, IOException {
        ChartModel model = this.model;
        model.getClass().getSimpleName();
        if (model.writer != null) {
            model.stopWriting();
        }
        model.writer = new DataWriter();
        model.writer.setSampleBuffer(model.dataBuffer.resultBuffer);
        model.writer.setSampleListener(model.sampleListener);
        model.writer.open();
        model.dataBuffer.loadSettings();
        model.dataBuffer.start(recordId, recordName);
    }

    private void stopRecording() throws IOException {
        this.model.stopWriting();
    }

    private static void reserveSecond() {}

    /**
     * The same listener is stored in all twelve listener slots of the display buffer, so one
     * object receives every display event.
     */
    private void setDisplayListener(DisplayBuffer.DisplayListener listener) {
        DisplayBuffer displayConfig = this.model.displayConfig;
        displayConfig.listenerA = listener;
        displayConfig.listenerB = listener;
        displayConfig.listenerC = listener;
        displayConfig.listenerD = listener;
        displayConfig.listenerE = listener;
        displayConfig.listenerF = listener;
        displayConfig.listenerG = listener;
        displayConfig.listenerH = listener;
        displayConfig.listenerI = listener;
        displayConfig.listenerJ = listener;
        displayConfig.listenerK = listener;
        displayConfig.listenerL = listener;
    }

    private static void reserveThird() {}

    private static void reserveFourth() {}

    private void reloadConfig() throws Exception {
        this.model.dataBuffer.reloadConfig();
    }

    /**
     * The listener is kept in the model so a writer created later picks it up, and it is also
     * pushed to the current writer if one exists.
     */
    private void setSampleListener(SampleListener listener) {
        ChartModel model = this.model;
        model.sampleListener = listener;
        if (model.writer != null) {
            model.writer.setSampleListener(listener);
        }
    }

    /**
     * A null callback is ignored; otherwise the callback is handed the monitor's result buffer
     * before apply runs.
     */
    private void applyConfig(StateCallback callback) {
        if (callback == null) {
            return;
        }
        ChartModel model = this.model;
        if (callback != null) {
            callback.setBuffer(model.dataBuffer.resultBuffer);
            callback.apply();
        }
    }

    /**
     * This and isRunning dereference the device, so both throw NullPointerException if no device
     * has been attached.
     */
    private boolean isReady() {
        return this.device.isConnected();
    }

    private boolean isRunning() {
        return this.device.isStreaming();
    }

    private ChartModel getModel() {
        return this.model;
    }

    private EcgDevice getDevice() {
        return this.device;
    }

    /**
     * Stops acquisition first, then clears the display, then stops the monitor and closes the
     * writer. It needs an attached device.
     */
    public final void shutdown() throws IOException {
        this.device.stopAcquisition();
        resetDisplay();
        this.model.stopWriting();
    }

    private Handler getHandler() {
        return this.handler;
    }
}
