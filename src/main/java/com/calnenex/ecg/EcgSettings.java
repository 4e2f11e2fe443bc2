/*
 * Process-wide mutable filter flags, all off and the notch at NO until set. getInstance creates
 * the single instance lazily.
 */
package com.calnenex.ecg;

import test.com.TestCallEcgActivity;

/**
 * The filter choices the live monitor applies to ECG frames. EcgMonitor.loadSettings reads them,
 * so call it again after a change. One instance per process.
 */
public final class EcgSettings {

    private static EcgSettings instance;

    // The 25, 35 and 40 Hz low-pass filters.
    public boolean filterLowPass;
    public boolean filterMuscle;
    public boolean filterPowerLine;
    // The mains notch.
    public TestCallEcgActivity.NotchMode notchMode = TestCallEcgActivity.NotchMode.NO;
    // Baseline removal, for single-channel frames.
    public boolean filterBaseline;
    // Frames inverted.
    public boolean invertSignal;

    /**
     * synchronized so that two first callers cannot create two instances.
     */
    public static synchronized EcgSettings getInstance() {
        if (instance == null) {
            instance = new EcgSettings();
        }
        return instance;
    }
}
