/*
 * Holds the eight text fields of the session's current record, all "" until set. copyFrom and
 * clear overwrite them in place, so every holder of the same instance sees the change.
 */
package com.calnenex.data;

/**
 * The current record of a session, as SessionManager holds it and RecordStore keeps it.
 */
public final class EcgFileReader {
    public String recordId = "";
    public String createTime = "";
    public String duration = "";
    public String userId = "";
    public String size = "";
    public String heartRate = "";
    public String state = "";
    public String deviceId = "";

    /**
     * Copies the field references one by one; a null record throws NullPointerException.
     */
    public void copyFrom(EcgFileReader record) {
        recordId = record.recordId;
        createTime = record.createTime;
        duration = record.duration;
        userId = record.userId;
        size = record.size;
        heartRate = record.heartRate;
        state = record.state;
        deviceId = record.deviceId;
    }

    public void clear() {
        // Resets every field to "" by copying from a fresh instance.
        copyFrom(new EcgFileReader());
    }
}
