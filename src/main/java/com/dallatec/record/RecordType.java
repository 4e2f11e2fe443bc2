/*
 * Carries one header type entry from RecordReader to RecordWriter.addRecordType, which copies each
 * field into the matching EcgRecord array.
 */
package com.dallatec.record;

/**
 * One record type of a MED header: what kind of blocks a file holds and how they were sampled.
 * typeCode 0 to 20 are ECG channel layouts, 21 and up are sensor and analysis data.
 */
public final class RecordType {
    public byte typeCode;
    public byte enabled;
    public byte variant;
    public byte length;
    public int count;
    // Sample rate code, as TypeInfoMapper makes it.
    public byte sampleType;
}
