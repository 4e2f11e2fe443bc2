/*
 * Called once on each close of a writer that made a file and did not fail.
 */
package com.dallatec.chart.model;

/**
 * Told by the record writer where a recording went once its file is complete.
 */
public interface SampleListener {
    void onRecordSaved(String path);
}
