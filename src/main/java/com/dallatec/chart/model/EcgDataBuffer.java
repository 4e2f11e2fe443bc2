/*
 * A fixed-size ring of three parallel arrays indexed by the same slot, with first and count
 * marking the entries held. Every method is synchronized on the buffer, so puts, replays and
 * reader changes never interleave. put both stores an entry and hands it straight to the attached
 * readers, while readAll replays the stored entries to a single reader.
 */
package com.dallatec.chart.model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The monitor's result buffer. Each entry is a package number, a type and a value, kept in the
 * order they are put:
 * <pre>
 *  0 to 20     ECG frame of that channel layout, short[]
 *  21          single sample, Short
 *  22          acceleration, short[3]
 *  23          beat result, EcgResult, or null for an interval without one
 *  25          acceleration analysis, double[]
 *  251         AF result, int[2]
 *  -16777216   device status code, Short
 *  -16777215   start of a recording, com.dallatec.storage.EcgRecord
 *  -16777214   the device started its data over, null
 *  -16777213   signal lost or back, Boolean
 * </pre>
 * The last capacity entries are held for readers that come late; every entry also goes to the
 * attached readers as it is put, under the buffer's lock.
 */
public final class EcgDataBuffer implements EcgDataSink, EcgDataSource {
    final long[] packageNumbers;
    final int[] types;
    final Object[] values;
    // Slot of the oldest entry held, and how many are held.
    int first = 0;
    int count = 0;
    final ArrayList<Reader> readers = new ArrayList<>();

    public EcgDataBuffer(int capacity) {
        packageNumbers = new long[capacity];
        types = new int[capacity];
        values = new Object[capacity];
    }

    /**
     * Drops the entries held; the readers stay attached.
     */
    public synchronized void clear() {
        // Only the values are nulled, so the held objects can be released; the old numbers and
        // types are never read again because count is 0.
        Arrays.fill(values, null);
        first = 0;
        count = 0;
    }

    /**
     * When full, the oldest entry gives way.
     */
    @Override
    public synchronized int put(long packageNumber, int type, Object value) {
        // With capacity 4, first 0 and count 4, slot is 0: the oldest entry is overwritten and
        // first moves to 1.
        int slot = (first + count) % values.length;
        if (count == values.length) {
            first = (first + 1) % values.length;
        } else {
            count++;
        }
        packageNumbers[slot] = packageNumber;
        types[slot] = type;
        values[slot] = value;
        // Readers run while the lock is held and must not add or remove readers from onData, since
        // that changes the list being iterated.
        for (Reader reader : readers) {
            reader.onData(packageNumber, type, value);
        }
        return slot;
    }

    @Override
    public synchronized void addReader(Reader reader) {
        readers.add(reader);
    }

    @Override
    public synchronized void removeReader(Reader reader) {
        readers.remove(reader);
    }

    @Override
    public synchronized void readAll(Reader reader) {
        for (int i = 0; i < count; i++) {
            int slot = (first + i) % values.length;
            reader.onData(packageNumbers[slot], types[slot], values[slot]);
        }
    }
}
