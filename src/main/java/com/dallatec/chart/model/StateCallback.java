/*
 * apply acts on whichever buffer setBuffer handed over most recently.
 */
package com.dallatec.chart.model;

/**
 * Work a caller runs on the result buffer: it gets the buffer, then apply runs.
 */
public interface StateCallback {
    void setBuffer(EcgDataSource buffer);

    void apply();
}
