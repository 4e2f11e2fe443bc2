/*
 * Filled by MedFileReader from one 16-byte beat entry and passed to onBeat.
 */
package com.dallatec.reader.model;

/**
 * One beat of an ECG analysis block: its sample number, beat type, code and RR interval.
 */
public final class BeatRecord {
    public int position;
    public short type;
    public short code;
    public short interval;
}
