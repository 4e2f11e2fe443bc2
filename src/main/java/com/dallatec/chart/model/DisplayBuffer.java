/*
 * Sits as a reader on the result buffer and fans its entries out by type to twelve public listener
 * fields, which callers set directly. refresh replays what the buffer still holds through the same
 * routing. Because the buffer calls its readers inside put, every listener runs on the putting
 * thread while the buffer is locked, so a slow listener holds up every put.
 */
package com.dallatec.chart.model;

/**
 * Feeds the views from the result buffer. Each entry goes to the listener slot of its type, one
 * slot per type the monitor puts (see EcgDataBuffer): A, B and C the ECG frames of types 0, 1 and
 * 2, D single samples (21), E acceleration (22), F beat results (23), G acceleration analysis
 * (25), H AF results (251), I status codes, J recording starts, K resets and L signal flags. An
 * empty slot drops its entries.
 */
public final class DisplayBuffer implements EcgDataSource.Reader {
    public DisplayListener listenerA;
    public DisplayListener listenerB;
    public DisplayListener listenerC;
    public DisplayListener listenerD;
    public DisplayListener listenerE;
    public DisplayListener listenerF;
    public DisplayListener listenerG;
    public DisplayListener listenerH;
    public DisplayListener listenerI;
    public DisplayListener listenerJ;
    public DisplayListener listenerK;
    public DisplayListener listenerL;
    EcgDataSource source;

    /**
     * Takes the buffer's entries from now on, leaving any buffer taken before.
     */
    public void setSampleBuffer(EcgDataSource buffer) {
        // Without this reset the view would stay attached to the old buffer and get entries from
        // both.
        reset();
        source = buffer;
        buffer.addReader(this);
    }

    /**
     * Hands the entries the buffer still holds to the listeners again, so the views can redraw.
     */
    public void refresh() {
        // Replayed entries go through onData, so they reach the same slots as live ones.
        source.readAll(this);
    }

    /**
     * Leaves the buffer: the listeners get nothing more until setSampleBuffer.
     */
    public void reset() {
        if (source != null) {
            source.removeReader(this);
            source = null;
        }
    }

    @Override
    public void onData(long packageNumber, int type, Object value) {
        DisplayListener listener;
        switch (type) {
            case 0: listener = listenerA; break;
            case 1: listener = listenerB; break;
            case 2: listener = listenerC; break;
            case 21: listener = listenerD; break;
            case 22: listener = listenerE; break;
            case 23: listener = listenerF; break;
            case 25: listener = listenerG; break;
            case 251: listener = listenerH; break;
            case -16777216: listener = listenerI; break;
            case -16777215: listener = listenerJ; break;
            case -16777214: listener = listenerK; break;
            case -16777213: listener = listenerL; break;
            // Layouts 3 to 20 and any other type have no slot and are dropped.
            default: listener = null;
        }
        // A slot left null is skipped, so a view fills only the slots it draws.
        if (listener != null) {
            listener.onData(packageNumber, type, value);
        }
    }

    /**
     * Gets the entries of the slots it fills, as the buffer hands them on.
     */
    public interface DisplayListener extends EcgDataSource.Reader {
    }
}
