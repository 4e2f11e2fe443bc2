/*
 * A plain holder whose public fields callers fill and read directly.
 */
package com.dallatec.chart.model;

/**
 * The start of a recorded segment: the package it starts at and the buffer slot of its entry.
 */
public final class SegmentResult {
    public long packageNumber;
    public int code;
}
