/*
 * Gives a view five drawing state changes to react to, with no data passed along.
 */
package com.dallatec.browser;

/**
 * A view that draws ECG frames, told when its drawing starts, stops, pauses, resumes and is
 * released.
 */
public interface EcgRenderer {
    void onStartDrawing();

    void onStopDrawing();

    void onPauseDrawing();

    void onResumeDrawing();

    void onReleaseDrawing();
}
