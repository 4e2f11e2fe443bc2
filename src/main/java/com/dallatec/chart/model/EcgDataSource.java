/*
 * Lets readers subscribe to the result buffer's live entries, leave again, or have the entries it
 * holds replayed.
 */
package com.dallatec.chart.model;

/**
 * What the record writer and the display read the result buffer through.
 */
public interface EcgDataSource {
    /** The reader gets each entry put from now on, as it is put. */
    void addReader(Reader reader);

    /**
     * The reader gets no entries put afterwards.
     */
    void removeReader(Reader reader);

    /** Hands the entries still held to the reader, oldest first. */
    void readAll(Reader reader);

    interface Reader {
        void onData(long packageNumber, int type, Object value);
    }
}
