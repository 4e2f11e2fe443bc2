/*
 * Wraps one android.media.AudioRecord: open builds and starts it from the settings in audioSet,
 * read pulls blocks of samples from it, and close stops and releases it. The calls go open, then
 * any number of reads, then close; close is what lets a later open start from nothing.
 */
package com.ecgsdk.audio.connect;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.ecgsdk.audio.setting.AudioSet;

/**
 * The link to the device on the audio jack: it records the microphone line as 16-bit mono PCM at
 * SAMPLE_RATE, from the audio source that audioSet names.
 */
public final class AudioConnector {
    // The rate every Android device records at.
    public static final int SAMPLE_RATE = 44100;

    /**
     * Read only by open, so a changed set takes effect at the next open.
     */
    public AudioSet audioSet = AudioSet.getDefault();
    AudioRecord record;

    /**
     * Starts recording. Returns false, recording nothing, while audioSet has the input off or when
     * the host refuses the recorder.
     */
    public boolean open() {
        if (!audioSet.inputEnabled) {
            return false;
        }
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        record = new AudioRecord(audioSet.mode, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(size, SAMPLE_RATE / 5));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            // Releases the recorder that failed to initialise and clears record.
            close();
            return false;
        }
        record.startRecording();
        return true;
    }

    /**
     * Blocks until samples has been filled, and returns how many samples came; negative on an
     * error.
     */
    public int read(short[] samples) {
        return record.read(samples, 0, samples.length);
    }

    public void close() {
        if (record != null) {
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
            record.release();
            // Clearing record makes a second close do nothing.
            record = null;
        }
    }
}
