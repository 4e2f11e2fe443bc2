/*
 * A plain holder of three public fields with no checks; getDefault builds a new object on every
 * call, so two connectors never share one set through it.
 */
package com.ecgsdk.audio.setting;

/**
 * The audio jack's settings, which EcgSdk copies from its audio options into a new AudioDevice's
 * connector: whether the microphone line is recorded (inputEnabled), whether the output line is
 * in use (outputEnabled; nothing here drives it) and the audio source recorded (mode, one of
 * MediaRecorder.AudioSource; 0 is the default source).
 */
public final class AudioSet {
    public boolean inputEnabled = true;
    public boolean outputEnabled = true;
    public int mode = 0;

    /**
     * A new set with the defaults, the same as EcgSdk's audio options start with.
     */
    public static AudioSet getDefault() {
        return new AudioSet();
    }
}
