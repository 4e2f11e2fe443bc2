/*
 * Holds one x, y, z reading as signed shorts; the constructor sets them, but they stay public and
 * mutable.
 */
package com.dallatec.browser;

/**
 * One three-axis acceleration sample of a record.
 */
public final class AccSample {
    public short x;
    public short y;
    public short z;

    public AccSample(short x, short y, short z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
