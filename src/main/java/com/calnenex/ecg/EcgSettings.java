package com.calnenex.ecg;

import test.com.TestCallEcgActivity;

/**
 * The filter choices the live monitor applies to ECG frames. EcgMonitor.loadSettings reads them,
 * so call it again after a change. One instance per process.
 */
public final class EcgSettings {

    private static EcgSettings instance;

    // The 25, 35 and 40 Hz low-pass filters.
    public boolean recording;
    public boolean streaming;
    public boolean calibrating;
    // The mains notch.
    public TestCallEcgActivity.NotchMode testMode = TestCallEcgActivity.NotchMode.NO;
    // Baseline removal, for single-channel frames.
    public boolean filtering;
    // Frames inverted.
    public boolean analyzing;

    public static synchronized EcgSettings getInstance() {
        if (instance == null) {
            instance = new EcgSettings();
        }
        return instance;
    }
}
