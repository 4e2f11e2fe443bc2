/*
 * A mutable holder whose public name and paths fields may be reassigned; getCount is the segment
 * count and needs paths to be non-null.
 */
package com.dallatec.browser;

/**
 * One record as the browsers page through it: its name and the paths of its MED main files, one
 * per segment, in time order.
 */
public final class RecordFile {
    public String name;
    public String[] paths;

    public RecordFile(String name, String[] paths) {
        this.name = name;
        this.paths = paths;
    }

    public int getCount() {
        return paths.length;
    }
}
