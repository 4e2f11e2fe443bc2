/*
 * Turns the parsed blocks of an ECG file into the calls a live device would make on a
 * SampleBuffer. configure must run before the first send, because it sets the channel count that
 * send uses to cut ECG blocks into frames. next advances the parser, and send then hands over the
 * block that next left in blockType and blockValues. FileReplayer drives the three in that order.
 */
package com.calnenex.file.reader;

import com.dallatec.browser.ChannelModes;
import com.dallatec.chart.AppConfig;
import com.dallatec.chart.model.DataBuffers;
import com.dallatec.record.EcgRecord;
import com.dallatec.record.error.RecordIOException;
import com.ecgsdk.file.EcgFileParser;

import java.nio.ShortBuffer;

/**
 * Reads the blocks of source in file order and hands their data to the pipeline as a device
 * would: ECG blocks (types 0 to 20) frame by frame, single samples (21) and acceleration (22).
 * Beat results and events are the pipeline's own output, so those blocks are passed over.
 */
public final class EcgFileReader {
    public EcgFileSource source;
    /**
     * Stays 1 when configure has not run or finds no type code from 0 to 2.
     */
    private int channels = 1;

    /**
     * Puts the file's ECG rate and the channel layout of its first ECG type into AppConfig, which the pipeline reads.
     * TypeInfoMapper gives the layouts ECG_1, ECG_3 and ECG_8 the ECG type codes 0, 1 and 2.
     */
    public void configure() {
        EcgRecord header = source.parser.header;
        AppConfig config = AppConfig.getInstance();
        // A markScale of 0 or less keeps the rate AppConfig already had.
        if (header.markScale > 0) {
            config.ecgSampleRate = header.markScale;
        }
        for (int i = 0; i < header.typeCount; i++) {
            // The first type code between 0 and 2 wins and is used as an index into
            // EcgChannel.values(). For example, type codes {5, 1} pick values()[1], and channels
            // becomes its number of lead names.
            if (header.typeCodes[i] >= 0 && header.typeCodes[i] <= 2) {
                config.ecgChannel = ChannelModes.EcgChannel.values()[header.typeCodes[i]];
                channels = ChannelModes.EcgChannel.getLeadNames(config.ecgChannel).length;
                return;
            }
        }
    }

    /**
     * Reads the next block; false at the end of the file. Its time, in milliseconds from the
     * start, is then source.parser.blockTime.
     */
    public boolean next() throws RecordIOException {
        EcgFileParser parser = source.parser;
        // Stops at dataEnd, so nothing past the data area is read as a block.
        return parser.nextBlock(parser.dataEnd);
    }

    /**
     * Hands the data of the block read last to sink.
     */
    public void send(DataBuffers.SampleBuffer sink) {
        EcgFileParser parser = source.parser;
        byte type = parser.blockType;
        // asShortBuffer reads from the current position in the byte buffer's own order.
        ShortBuffer values = parser.blockValues.asShortBuffer();
        if (type >= 0 && type <= 20) {
            // Samples left over after the last whole frame are dropped. For example, 3 channels
            // and 10 values give 3 frames, and the last value is lost.
            while (values.remaining() >= channels) {
                // A new array for each frame, so the sink can keep it.
                short[] frame = new short[channels];
                values.get(frame);
                sink.onEcgData(frame);
            }
        } else if (type == 21) {
            while (values.hasRemaining()) {
                sink.onEcgSample(values.get());
            }
        } else if (type == 22) {
            // Values come in x, y, z groups; a group of fewer than three is dropped. Block types
            // above 22 or below 0 send nothing.
            while (values.remaining() >= 3) {
                sink.onAccSample(values.get(), values.get(), values.get());
            }
        }
    }
}
