/*
 * Immutable id and name for one recording; it shares only its simple name with the MED header
 * class.
 */
package com.dallatec.storage;

/**
 * A recording started by the monitor: the id and name its record files are made from.
 */
public final class EcgRecord {
    public final long recordId;
    public final String recordName;

    public EcgRecord(long recordId, String recordName) {
        this.recordId = recordId;
        this.recordName = recordName;
    }
}
