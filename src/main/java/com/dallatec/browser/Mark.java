/*
 * Pairs a mark type with a sample; set overwrites both, so one instance can be refilled.
 */
package com.dallatec.browser;

/**
 * A mark in a record: its type and the sample it stands at.
 */
public final class Mark {
    public byte type;
    public long packageNum;

    public final void set(byte type, long packageNum) {
        this.type = type;
        this.packageNum = packageNum;
    }
}
