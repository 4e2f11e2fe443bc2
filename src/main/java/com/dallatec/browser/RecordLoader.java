/*
 * Subclasses the MED reader so that its callbacks fill an EcgRecord. The constructor opens the
 * record's current segment and sets the record's times, layout and scale. Each load then empties
 * the record and reads the range, and the callbacks refill it as the file is read. Frames,
 * acceleration and beats arrive through onSampleBlock, onAccSample and onBeat, while single
 * samples and events are ignored. The acc list is filled by onAccSample and turned into the
 * record's array by load once reading ends.
 */
package com.dallatec.browser;

import com.dallatec.chart.AppConfig;
import com.dallatec.chart.ScreenMetrics;
import com.dallatec.chart.TypeInfoMapper;
import com.dallatec.reader.MedFileReader;
import com.dallatec.reader.model.BeatRecord;
import com.dallatec.record.error.RecordFormatException;
import com.dallatec.record.error.RecordIOException;

import java.util.ArrayList;

/**
 * Reads the record's current file for it: on opening, the header, the ECG layout and rate and a
 * window of the first seconds; on load, the ECG frames, acceleration and beat results of the
 * window's seconds into the record.
 */
public final class RecordLoader extends MedFileReader {
    final EcgRecord record;
    final ArrayList<AccSample> acc = new ArrayList<>();

    /**
     * The scale is made for the first file and keeps its gain and speed for the next. Its config
     * takes the file's ECG rate as the samples a second, and 1000 times the gain (device units to
     * microvolts) as the amplitude rate, so that 1 mV stands pixelsPerMillivolt tall.
     */
    public RecordLoader(EcgRecord record) throws RecordFormatException, RecordIOException {
        this.record = record;
        open(record.recordFile.paths[record.fileIndex]);
        record.header = header;
        record.startTimeMillis = header.startTime;
        record.dataLength = duration;
        // The window ends at WINDOW or at the file's duration, whichever is smaller.
        record.windowEnd = Math.min(EcgRecord.WINDOW, duration);
        record.channelType = ChannelModes.EcgChannel.ECG_1;
        // ECG_1 is the fallback; the loop keeps the last layout whose type code the header lists,
        // so a header listing two layouts ends on the later one.
        for (int i = 0; i < header.typeCount; i++) {
            for (ChannelModes.EcgChannel channel : ChannelModes.EcgChannel.values()) {
                if (TypeInfoMapper.toTypeCode(channel) == header.typeCodes[i]) {
                    record.channelType = channel;
                }
            }
        }
        AppConfig config = AppConfig.getInstance();
        config.sampleCount = header.markScale;
        config.sampleRate = (int) (1000 * config.gain);
        // The scale is built once per record; for later files it only refreshes against the config
        // values just set.
        if (record.scale == null) {
            record.scale = new WaveformScale(ScreenMetrics.getInstance(), config, record.displayOutput);
        } else {
            record.scale.refresh();
        }
    }

    /**
     * Replaces what the record holds with the given seconds of the file.
     */
    final void load(int startSecond, int seconds) throws RecordIOException {
        // One empty row per channel of the layout the constructor found; addFrame grows them as
        // frames come in.
        record.samples = new short[ChannelModes.EcgChannel.widthOf(record.channelType)][0];
        record.sampleCount = 0;
        acc.clear();
        // The clear is done under the list's own lock, so code locking the same list never sees it
        // half cleared.
        synchronized (record.analysisResults) {
            record.analysisResults.clear();
        }
        readRange(startSecond, seconds);
        // No acceleration gives null rather than an empty array.
        record.accSamples = acc.isEmpty() ? null : acc.toArray(new AccSample[0]);
        // Acceleration samples per second of the range, for example 250 samples over 10 seconds
        // give 25; a range of 0 seconds gives 0.
        record.accRate = seconds > 0 ? Math.round(acc.size() / (float) seconds) : 0;
    }

    @Override
    public void onSampleBlock(short[] samples) {
        int channels = record.samples.length;
        // Only whole frames are added: with 3 channels and a block of 10 values, 3 frames go in
        // and the last value is dropped.
        for (int i = 0; i + channels <= samples.length; i += channels) {
            record.addFrame(samples, i);
        }
    }

    @Override
    public void onSample(short sample) {
    }

    @Override
    public void onAccSample(short x, short y, short z) {
        acc.add(new AccSample(x, y, z));
    }

    @Override
    public void onBeat(BeatRecord beat) {
        record.addResult(beat.position, beat.type, beat.code, beat.interval);
    }

    @Override
    public void onEvent(int type, int cardiogramType, int start, int end, int flag) {
    }
}
