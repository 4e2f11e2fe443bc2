/*
 * Plays back a MED file by time range, built on RecordReader's block walk. readRange reads blocks
 * from position, skips those before the range, dispatches those inside it, and stops at the first
 * block past it. It rewinds position to that block so that an adjoining range picks it up next.
 * dispatch decodes each block's values by type and calls the subclass callbacks.
 */
package com.dallatec.reader;

import com.dallatec.reader.model.BeatRecord;
import com.dallatec.record.RecordReader;
import com.dallatec.record.error.RecordIOException;

import java.nio.ByteBuffer;

/**
 * Reads the blocks of a MED file by time and hands their values to the callbacks: ECG blocks
 * (types 0 to 20) whole to onSampleBlock, type 21 sample by sample to onSample, type 22 three
 * values at a time to onAccSample, ECG analysis (type 23: position, type, code, interval) to
 * onBeat, and every other type (values: cardiogram type, start, end, flag) to onEvent.
 */
public abstract class MedFileReader extends RecordReader {
    // End in milliseconds of the last range read; a range starting there goes on from position.
    private long rangeEnd = 0;

    /**
     * Hands over the blocks whose time lies in the given seconds. Blocks are in time order, so a
     * range that starts where the last one ended is read on from there, any other from the start.
     */
    public void readRange(int startSecond, int seconds) throws RecordIOException {
        // Example: startSecond 10 with seconds 5 gives from 10000 and to 15000 milliseconds.
        long from = startSecond * 1000L;
        long to = from + seconds * 1000L;
        // A start before the last range's end needs blocks already passed, so reading restarts at
        // the first block. The first call has rangeEnd 0 and reads on from position, which open
        // sets to dataStart.
        if (from < rangeEnd) {
            position = dataStart;
        }
        rangeEnd = to;
        // Offset of the block being read, kept so it can be put back when the block lies past the
        // range.
        long blockStart = position;
        while (nextBlock(dataEnd)) {
            if (blockTime >= to) {
                // The block counts as unread again, so a range starting at to reads it next.
                position = blockStart;
                return;
            }
            blockStart = position;
            if (blockTime >= from) {
                dispatch(blockType, blockValues);
            }
        }
    }

    private void dispatch(byte type, ByteBuffer values) {
        if (type >= 0 && type <= 20) {
            short[] samples = new short[values.remaining() / 2];
            // Values are big-endian shorts; an odd trailing byte is ignored.
            values.asShortBuffer().get(samples);
            onSampleBlock(samples);
        } else if (type == 21) {
            while (values.remaining() >= 2) {
                onSample(values.getShort());
            }
        } else if (type == 22) {
            while (values.remaining() >= 6) {
                onAccSample(values.getShort(), values.getShort(), values.getShort());
            }
        } else if (type == 23) {
            // Each beat takes four ints, of which the last three are cut to short; a tail under 16
            // bytes is dropped.
            while (values.remaining() >= 16) {
                BeatRecord beat = new BeatRecord();
                beat.position = values.getInt();
                beat.type = (short) values.getInt();
                beat.code = (short) values.getInt();
                beat.interval = (short) values.getInt();
                onBeat(beat);
            }
        } else {
            // Each event takes four ints; a tail under 16 bytes is dropped.
            while (values.remaining() >= 16) {
                onEvent(type, values.getInt(), values.getInt(), values.getInt(), values.getInt());
            }
        }
    }

    public abstract void onSample(short sample);

    public abstract void onSampleBlock(short[] samples);

    public abstract void onAccSample(short x, short y, short z);

    public abstract void onBeat(BeatRecord beat);

    public abstract void onEvent(int type, int cardiogramType, int start, int end, int flag);
}
