/*
 * Keeps one window of a record file in memory and turns it into pixel columns for the browser
 * views. reload has the RecordLoader load the seconds from startSeconds to windowEnd, then
 * updateScale rebuilds channelBuffer from samples. loadForward moves windowEnd on and reloads when
 * the screen runs past the columns. onData appends live frames to the same arrays and maps live
 * package numbers to file samples through liveOffset, so beat results land at file positions. The
 * window's arrays and columns are guarded by the record's own monitor, the result list by its own
 * lock, and updatable hears of each change only after the lock is released.
 */
package com.dallatec.browser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dallatec.chart.TypeInfoMapper;
import com.dallatec.chart.model.DisplayBuffer;
import com.dallatec.common.DrawingSurfaceView;
import com.dallatec.record.RecordReader;
import com.dallatec.record.error.RecordFormatException;
import com.dallatec.record.error.RecordIOException;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A record as the browser views show it. Of the RecordFile's files (one per segment) one is open
 * at a time, and of it a window of up to WINDOW seconds, ending at windowEnd, is held in memory
 * and drawn as one column per pixel at the current scale. Live data from the ChartController
 * display buffer, where the record is set as the listener of the ECG and beat result slots, go on
 * at the window's end as they come.
 */
public final class EcgRecord implements DisplayBuffer.DisplayListener {
    /**
     * This is the longest window that reload reads, in seconds; live frames can grow the window
     * past it.
     */
    static final int WINDOW = 60;
    // Seconds a window moves by when the view scrolls past its end.
    static final int STEP = 30;

    public RecordFile recordFile;
    public int fileIndex;
    public RecordLoader reader;
    public com.dallatec.record.EcgRecord header;
    public final Object markLock = new Object();
    public LinkedList markEvents = new LinkedList();
    // Seconds of the file: where the window starts and ends, and how long the file is.
    public long startSeconds;
    public long windowEnd;
    public long dataLength;
    public long startTimeMillis;
    public ChannelModes.EcgChannel channelType;
    public WaveformScale scale;
    public DisplayOutput displayOutput = new DisplayOutput();
    public EcgChannel channelBuffer;
    // The window's ECG, channel by channel, sampleCount frames of it.
    public short[][] samples;
    public int sampleCount;
    public AccSample[] accSamples;
    public int accRate;
    public final LinkedList analysisResults = new LinkedList();
    public BrowserListener resultListener;
    public int dominantCode;
    public float resultStartSeconds;
    public float resultEndSeconds;
    /**
     * This is true while reload is loading, and other threads can read it without taking the lock.
     */
    public volatile boolean busy;
    public DrawingSurfaceView view;
    public MoveCheckListener moveCheckListener;
    Updatable updatable;
    // Adds to a live package number to give its sample in the file; set by the first live frame.
    long liveOffset = Long.MIN_VALUE;

    /**
     * Opens file index of the record at its start.
     */
    public EcgRecord(RecordFile recordFile, int index) throws RecordFormatException, RecordIOException {
        this.recordFile = recordFile;
        this.fileIndex = index;
        this.reader = new RecordLoader(this);
        reload();
    }

    /**
     * Opens the record's first file with the given second in the window, 30 seconds before its
     * end; -1 is the end of the file. The updatable is told each time the window's data change.
     */
    public EcgRecord(RecordFile recordFile, long seconds, Updatable updatable) throws RecordFormatException, RecordIOException {
        this.recordFile = recordFile;
        this.updatable = updatable;
        this.reader = new RecordLoader(this);
        // Second 100 gives windowEnd 130, so the window runs from 70 to 130 with that second 30
        // seconds before its end, unless the file ends sooner.
        this.windowEnd = seconds == -1 ? dataLength : Math.min(seconds + STEP, dataLength);
        reload();
    }

    /**
     * Reads the window that ends at windowEnd.
     */
    public final void reload() throws RecordIOException {
        busy = true;
        try {
            synchronized (this) {
                // The start is clamped at 0: windowEnd 45 reads seconds 0 to 45, while windowEnd
                // 130 reads 70 to 130.
                startSeconds = Math.max(0, windowEnd - WINDOW);
                reader.load((int) startSeconds, (int) (windowEnd - startSeconds));
                // The columns come from the samples just read, so they are rebuilt under the same
                // lock.
                updateScale();
            }
        } finally {
            busy = false;
        }
        // The listener is called outside the lock, so its work does not hold up onData or
        // updateScale.
        if (updatable != null) {
            updatable.onUpdate();
        }
    }

    /**
     * Moves the window STEP seconds on when the screen, offsetX from the window's first column and
     * width wide, reaches past its last column and the file goes on. Tells whether it moved.
     */
    public final boolean loadForward(int offsetX, int width) throws RecordIOException {
        // width - offsetX is the column at the screen's right edge: with 1000 columns, offsetX
        // -200 and width 800 it is 1000, so the window moves on.
        if (width - offsetX < channelBuffer.pixelWidth || windowEnd >= dataLength) {
            return false;
        }
        windowEnd = Math.min(windowEnd + STEP, dataLength);
        reload();
        return true;
    }

    /**
     * Draws the window's columns anew at the scale's samples per pixel: each column shows the
     * value of largest size among its samples, so that no peak is lost.
     */
    public final synchronized void updateScale() {
        float step = scale.sampleStep;
        // A partial last column is dropped, so 15000 samples at step 2.5 give 6000 columns.
        int columns = (int) (sampleCount / step);
        EcgChannel buffer = new EcgChannel(channelType, columns);
        short[] frame = new short[samples.length];
        for (int x = 0; x < columns; x++) {
            int from = (int) (x * step);
            // Column x covers samples from floor(x*step) up to, but not including,
            // floor((x+1)*step), so at step 2.5 column 1 takes samples 2 to 4. Below a step of 1,
            // the lower bound keeps one sample, so that sample fills several columns.
            int to = Math.max(from + 1, Math.min(sampleCount, (int) ((x + 1) * step)));
            for (int c = 0; c < frame.length; c++) {
                short value = samples[c][from];
                for (int i = from + 1; i < to; i++) {
                    // Only a strictly larger magnitude wins, so ties keep the earlier sample, and
                    // the winning value keeps its sign.
                    if (Math.abs(samples[c][i]) > Math.abs(value)) {
                        value = samples[c][i];
                    }
                }
                frame[c] = value;
            }
            buffer.append(frame);
        }
        // The buffer is assigned only once it is fully built, so channelBuffer is never seen half
        // filled.
        channelBuffer = buffer;
    }

    /**
     * Makes the analysis labels be picked anew for the next screen.
     */
    public final void resetCache() {
        resultStartSeconds = 0;
        resultEndSeconds = 0;
    }

    final void addFrame(short[] values, int offset) {
        // Full arrays double in size, to at least 1024, so 15000 filled samples grow to 30000;
        // values must hold one value per channel from offset on.
        if (sampleCount == samples[0].length) {
            for (int c = 0; c < samples.length; c++) {
                samples[c] = Arrays.copyOf(samples[c], Math.max(1024, sampleCount * 2));
            }
        }
        for (int c = 0; c < samples.length; c++) {
            samples[c][sampleCount] = values[offset + c];
        }
        sampleCount++;
    }

    final void addResult(long position, int type, int code, int interval) {
        EcgResult result = new EcgResult(position, type, code, interval);
        result.label = test.com.EcgProcessor.getBeatCode(type);
        // The list is locked on its own monitor, so code that iterates getDataList should hold
        // that lock too.
        synchronized (analysisResults) {
            analysisResults.add(result);
        }
    }

    /**
     * Live data: ECG frames (types 0 to 20) go on after the window's last frame, and a beat result
     * (type 23) at the sample its frame went to. The window and the file grow with them.
     */
    @Override
    public final void onData(long packageNumber, int type, Object value) {
        if (type >= 0 && type <= 20) {
            synchronized (this) {
                // The frame's file sample is startSeconds * markScale + sampleCount: a start of 70
                // s at 250 per second with 12000 samples gives 29500, so package 100 gives an
                // offset of 29400.
                if (liveOffset == Long.MIN_VALUE) {
                    liveOffset = startSeconds * header.markScale + sampleCount - packageNumber;
                }
                addFrame((short[]) value, 0);
                // This rounds up to whole seconds: 12001 samples at 250 per second take 49
                // seconds, so windowEnd becomes 119.
                windowEnd = startSeconds + (sampleCount + header.markScale - 1) / header.markScale;
                dataLength = Math.max(dataLength, windowEnd);
                // Columns are rebuilt only once the samples fill at least one column beyond those
                // already drawn.
                if (sampleCount / scale.sampleStep >= channelBuffer.pixelWidth + 1) {
                    updateScale();
                }
            }
            if (updatable != null) {
                updatable.onUpdate();
            }
        } else if (type == 23 && value != null && liveOffset != Long.MIN_VALUE) {
            EcgResult result = (EcgResult) value;
            addResult(result.position + liveOffset, result.type, result.code, result.interval);
        }
    }

    public final void seek(long offset) {
        // offset counts from the loader's dataStart.
        reader.position = reader.dataStart + offset;
    }

    public final boolean isLoaded() {
        return sampleCount > 0;
    }

    public final LinkedList getDataList() {
        return analysisResults;
    }

    public final LinkedList getMarks() {
        return markEvents;
    }

    public final int getEcgNum() {
        return ChannelModes.EcgChannel.widthOf(channelType);
    }

    public final float getmEcgSamplingFrequency() {
        return header.markScale;
    }

    /**
     * Samples of the file per pixel column.
     */
    public final float getOnePixelPackageNum() {
        return scale.sampleStep;
    }

    /**
     * Seconds after the window's start at pixel x of a screen offsetX from the window's first
     * column.
     */
    public final float pixelToSeconds(int offsetX, int x) {
        // getSweepWidth is pixels per second, so offsetX -200 and x 300 at 25 pixels per second
        // give 20 seconds.
        return (-offsetX + x) / scale.getSweepWidth();
    }

    private int markX(Mark mark, int offsetX, int left) {
        // Takes the mark's sample less the window's first sample, in columns, then places it on
        // the screen: sample 30000 with the window starting at 17500 and step 2.5 gives column
        // 5000, and left 10 with offsetX -4800 gives x 210.
        return left + (int) ((mark.packageNum - startSeconds * header.markScale) / scale.sampleStep) + offsetX;
    }

    /**
     * Fills the list with the marks that lie on the screen between left and right.
     */
    public final void updateMarkEvents(int offsetX, int left, int right, LinkedList visible) {
        // Locks on the caller's list, so a reader holding that lock never sees it half refilled.
        synchronized (visible) {
            visible.clear();
            for (Mark mark : (LinkedList<Mark>) markEvents) {
                int x = markX(mark, offsetX, left);
                if (x >= left && x <= right) {
                    visible.add(mark);
                }
            }
        }
    }

    /**
     * Gives the tracker the last mark left of the screen and the first right of it.
     */
    public final void updateMarkSelector(int offsetX, int left, int right, MarkerTracker tracker) {
        tracker.previousMark = null;
        tracker.nextMark = null;
        for (Mark mark : (LinkedList<Mark>) markEvents) {
            int x = markX(mark, offsetX, left);
            // Walking in list order, previousMark ends as the last mark left of the screen and
            // nextMark as the first right of it; these are the nearest ones when marks are stored
            // by increasing sample.
            if (x < left) {
                tracker.previousMark = mark;
            } else if (x > right && tracker.nextMark == null) {
                tracker.nextMark = mark;
            }
        }
    }

    public static String formatTime(long startMillis, long seconds, String format) {
        return TypeInfoMapper.formatTime(startMillis + seconds * 1000L, format);
    }

    /**
     * The date and time of the given second of the window.
     */
    public final String formatOffset(long seconds) {
        return formatTime(startTimeMillis, startSeconds + seconds, TypeInfoMapper.DATE_TIME_FORMAT);
    }

    /**
     * Ticks and times of day along the top of the rect, at whole seconds far enough apart for the
     * labels, fontSizeMm tall, in the view's text paint.
     */
    public final void drawTimeAxis(Canvas canvas, Rect rect, int offsetX, float pixelsPerMm, float fontSizeMm) {
        Paint paint = view.textPaint;
        float textSize = fontSizeMm * pixelsPerMm;
        paint.setTextSize(textSize);
        float pixelsPerSecond = scale.getSweepWidth();
        // Labels sit at least 1.5 label widths apart, in whole seconds: a 60-pixel label at 25
        // pixels per second gives ceil(3.6) = 4 seconds.
        int step = (int) Math.max(1, Math.ceil(paint.measureText("00:00:00") * 1.5F / pixelsPerSecond));
        for (long second = 0; second <= windowEnd - startSeconds; second += step) {
            float x = rect.left + second * pixelsPerSecond + offsetX;
            if (x < rect.left || x > rect.right) {
                continue;
            }
            // Each tick is one millimetre long, with its label's baseline one text height below
            // the tick.
            canvas.drawLine(x, rect.top, x, rect.top + pixelsPerMm, paint);
            canvas.drawText(formatTime(startTimeMillis, startSeconds + second, "%H:%M:%S"), x, rect.top + pixelsPerMm + textSize, paint);
        }
    }

    /**
     * The sequence and start time of file index of the record, or null when there is none.
     */
    public final FrameHeader getFileHeader(int index) {
        if (index < 0 || index >= recordFile.getCount()) {
            return null;
        }
        FrameHeader frameHeader = new FrameHeader();
        frameHeader.sequence = index;
        // The open file's header is already at hand, so other files are opened only to read their
        // start time.
        if (index == fileIndex) {
            frameHeader.timestamp = header.startTime;
            return frameHeader;
        }
        RecordReader other = new RecordReader();
        try {
            other.open(recordFile.paths[index]);
            frameHeader.timestamp = other.header.startTime;
            other.close();
        } catch (IOException e) {
            return null;
        }
        return frameHeader;
    }

    public final void close() throws IOException {
        reader.close();
    }
}
