/*
 * Works as one more reader on the result buffer: open attaches it, onData sorts each entry into
 * either the recording start that makes the file or a block written into it, and close detaches it
 * and finishes the file. create sets file, startPackage, sampleRate and lastEvent together, and
 * every write reads them. failure keeps the first write error, after which all entries are ignored
 * until close throws it. Entries that arrive before any recording start are dropped.
 */
package com.dallatec.chart.model;

import com.dallatec.browser.ChannelModes;
import com.dallatec.browser.EcgResult;
import com.dallatec.chart.AppConfig;
import com.dallatec.chart.TypeInfoMapper;
import com.dallatec.record.EcgRecord;
import com.dallatec.record.RecordType;
import com.ecgfile.record.RecordFile;
import com.ecgfile.record.RecordWriter;

import java.io.IOException;

/**
 * Writes a recording from the result buffer into one MED file. From open on it reads the buffer's
 * entries; the first recording start among them (the com.dallatec.storage.EcgRecord that
 * EcgMonitor.start makes) creates the file recordName + recordId + ".MED", with the types
 * TypeInfoMapper.buildTypeInfo gives for AppConfig and EVENT_TYPE. The entries after it go in as
 * blocks timed from it at AppConfig's ECG rate: ECG frames, single samples, acceleration and beat
 * results (position in samples from the start, type, code, interval in ms), as far as the header
 * holds their type, and each change of the device's status code as an event (code, start and end
 * sample, flag 0). close ends the file.
 */
public final class DataWriter implements EcgDataSource.Reader {
    static final byte EVENT_TYPE = 24;

    EcgDataSource source;
    SampleListener sampleListener;
    RecordFile file;
    /**
     * Package number of the recording start; every block time and sample position is counted from
     * it.
     */
    long startPackage;
    int sampleRate;
    /**
     * Last status code written; because it starts at 0, a code of 0 right after the start is not
     * written.
     */
    int lastEvent;
    IOException failure;

    public void setSampleBuffer(EcgDataSource buffer) {
        this.source = buffer;
    }

    public void setSampleListener(SampleListener listener) {
        this.sampleListener = listener;
    }

    public void open() {
        source.addReader(this);
    }

    /**
     * Stops reading, then saves and closes the file, if one was made. A write that failed before
     * is thrown here; otherwise the listener is told the file's path.
     */
    public void close() throws IOException {
        // Detaching first means no entry can reach write after the file is closed below, since put
        // and removeReader share the buffer's lock.
        source.removeReader(this);
        RecordFile done = file;
        file = null;
        if (done != null) {
            done.close();
        }
        // The file is closed before the error is thrown, and the listener hears of no path when
        // writing failed.
        if (failure != null) {
            throw failure;
        }
        if (done != null && sampleListener != null) {
            sampleListener.onRecordSaved(done.storage.file.getPath());
        }
    }

    @Override
    public void onData(long packageNumber, int type, Object value) {
        if (failure != null) {
            return;
        }
        try {
            // A second recording start while a file is open is ignored, and a null one never opens
            // a file.
            if (type == -16777215) {
                if (file == null && value != null) {
                    create((com.dallatec.storage.EcgRecord) value, packageNumber);
                }
            } else if (file != null) {
                write(packageNumber, type, value);
            }
        } catch (IOException e) {
            failure = e;
        }
    }

    private void create(com.dallatec.storage.EcgRecord record, long packageNumber) throws IOException {
        AppConfig config = AppConfig.getInstance();
        // 0 channels when no layout is set.
        byte channels = config.ecgChannel == null ? 0 : (byte) ChannelModes.EcgChannel.widthOf(config.ecgChannel);
        EcgRecord header = new EcgRecord("MED".getBytes(), (byte) 1, new byte[0], System.currentTimeMillis(), 0L, channels);
        for (Object type : TypeInfoMapper.buildTypeInfo(config).values()) {
            RecordWriter.addRecordType(header, (RecordType) type);
        }
        RecordType events = new RecordType();
        events.typeCode = EVENT_TYPE;
        RecordWriter.addRecordType(header, events);
        // Header additions end before the RecordFile is made from the header.
        RecordWriter.endHeaderAddition(header, null);
        file = new RecordFile(header);
        file.create(record.recordName + record.recordId);
        startPackage = packageNumber;
        // The rate is read once here, so a rate change during the recording does not change its
        // timing.
        sampleRate = config.ecgSampleRate;
        lastEvent = 0;
    }

    private void write(long packageNumber, int type, Object value) throws IOException {
        long sample = packageNumber - startPackage;
        // Milliseconds since the start: at 250 samples a second, package 500 after the start gives
        // 2000 ms.
        int time = (int) (sample * 1000 / sampleRate);
        int[] values;
        if (type == -16777216) {
            int code = (Short) value;
            // Repeated codes are dropped, so each run of one code gives a single event at its
            // first sample.
            if (code == lastEvent) {
                return;
            }
            lastEvent = code;
            type = EVENT_TYPE;
            values = new int[]{code, (int) sample, (int) sample, 0};
        } else if (type == 23 && value != null) {
            EcgResult result = (EcgResult) value;
            // The beat's position is made relative to the start, like the block times.
            values = new int[]{(int) (result.position - startPackage), result.type, result.code, result.interval};
        } else if (type == 21) {
            values = new int[]{(Short) value};
        } else if ((type >= 0 && type <= 20) || type == 22) {
            short[] samples = (short[]) value;
            values = new int[samples.length];
            for (int i = 0; i < samples.length; i++) {
                values[i] = samples[i];
            }
        } else {
            // Types 25 and 251, resets, signal flags and null beat results are not written.
            return;
        }
        // The byte cast keeps all these types unchanged; a type the header lacks, such as a layout
        // that was not configured, is skipped without error.
        if (file.acceptsType((byte) type)) {
            file.write(RecordWriter.block((byte) type, time, values));
        }
    }
}
