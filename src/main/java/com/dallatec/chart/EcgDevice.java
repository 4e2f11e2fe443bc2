/*
 * Base for a signal source device. Subclasses supply acquisition, calibration, status queries and
 * channel value access. The base holds the sample buffer sink, a Handler and a connect type that
 * callers set from outside.
 */
package com.dallatec.chart;

import android.os.Handler;

import com.calnenex.process.SignalSampleSink;
import com.dallatec.chart.model.DataBuffers;

public abstract class EcgDevice implements SignalSource {

    public static final int MSG_1001 = 1001;
    public static final int MSG_1002 = 1002;
    public static final int MSG_1003 = 1003;
    public static final int MSG_1004 = 1004;
    public static final int PRIORITY_ONE = 1;
    public static final int PRIORITY_ONE_ALT = 1;
    public static final int PRIORITY_THREE = 3;
    public static final int PRIORITY_TWO = 2;
    public static final int STATE_FOUR = 4;
    public static final int STATE_ONE = 1;
    public static final int STATE_THREE = 3;
    public static final int STATE_TWO = 2;
    public static final int STATE_ZERO = 0;
    public static final int VALUE_100000 = 100000;
    public static final int VALUE_100000_ALT = 100000;
    public static final int VALUE_200000 = 200000;
    public static final int VALUE_400000 = 400000;
    public static final int VALUE_500000 = 500000;
    /**
     * ChartController sets this when the device is attached, pointing it at the model's monitor.
     */
    public DataBuffers.SampleBuffer bufferSink;
    public Handler handler;
    public int connectType;
    private SignalSampleSink sampleSink;

    public abstract void calibrate();

    public abstract void configure();

    public abstract String getDeviceName();

    public abstract long getDurationMs();

    public abstract String getFirmwareVersion();

    public abstract String getSerialNumber();

    public abstract float getValueAt(int i);

    public abstract boolean isConnected();

    public abstract boolean isRecording();

    public abstract boolean isStreaming();

    public abstract void reset();

    public abstract void setValueAt(int i, boolean z);

    private static void reserveA() {
    }

    private static void reserveB() {
    }

    /**
     * Only stores the handler; ChartController passes its own handler here on attach.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void setBufferSink(DataBuffers.SampleBuffer buffer) {
        this.bufferSink = buffer;
    }

    public abstract void startAcquisition();

    public abstract void stopAcquisition();

    private int getConnectType() {
        return this.connectType;
    }

    private void setSampleSink(SignalSampleSink sink) {
        this.sampleSink = sink;
    }

    /**
     * The abstract reset, calibrate and configure run in that order before any subclass
     * constructor body or field initializer. Overrides must therefore not rely on subclass fields
     * being set yet.
     */
    public EcgDevice() {
        reset();
        calibrate();
        configure();
    }
}
