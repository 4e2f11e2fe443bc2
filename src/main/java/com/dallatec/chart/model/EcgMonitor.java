/*
 * Receives ECG samples, acceleration samples and events from a processor and a data channel. Each
 * of them is written into a 60000-entry result buffer, keyed by a running package number. An ECG
 * package goes through processSamples: the configured filters, optional baseline removal and
 * inversion, then storage, then a native heart-rate and rhythm step, counter updates, an
 * idle-timeout restart and emitResult. Calling start sets running and arms a one-shot emission
 * through beginRun, which also re-arms after every 3601 steps of frameCounter. The shared state is
 * packageNumber, lastCheckTime and config.
 */
package com.dallatec.chart.model;

import com.dallatec.monitor.core.EcgProcessor;
import com.dallatec.browser.EcgResult;
import com.dallatec.chart.AppConfig;
import com.dallatec.chart.LeadTypes;

import test.com.TestCallEcgActivity;

public final class EcgMonitor implements EcgProcessor.Listener, DataChannel.Listener {
    private boolean baselineRemoval = false;
    public EcgDataBuffer resultBuffer;
    byte leadType = -1;
    EcgProcessor analyzer;
    com.dallatec.storage.EcgRecord recording;
    boolean running = false;
    long startTime = 0L;
    public Callback listener;
    boolean started = false;
    /**
     * These flags, along with notchMode, baselineRemoval and invertSignal, are copied from the
     * shared ECG settings by loadSettings and read only in processSamples, so a settings change
     * takes effect only after another loadSettings call.
     */
    private boolean filterLowPass = false;
    private boolean filterMuscle = false;
    private boolean filterPowerLine = false;
    private TestCallEcgActivity.NotchMode notchMode = TestCallEcgActivity.NotchMode.NO;
    long lastCheckTime = 0L;
    int frameCounter = 0;
    AppConfig config;
    long segmentCount = 0L;
    long totalSamples = 0L;
    /**
     * Key for every resultBuffer.put; it advances once per ECG package that survives baseline
     * removal, and neither stop nor emitResult resets it.
     */
    long packageNumber = 0L;
    /**
     * Two-element state handed to the native baseline routine on every call, so it carries over
     * between packages.
     */
    private int[] baselineBuffer = new int[2];
    short[] buffer = null;
    private boolean invertSignal = false;
    long lastResultTime = 0L;
    test.com.EcgProcessor signalFilter = null;
    long lastSendTime = 0L;
    boolean pendingResult = false;
    EcgDataSink sink;
    private int ecgRateLabel = 0;
    private int ecgLeadsLabel = 0;
    private int ecgPpsLabel = 0;
    private int ecgMaxIndex = 0;
    private int ecgMinIndex = 0;
    int[] scratch = new int[1];

    /**
     * The listener is hooked up first so the analyzer can call back at once; the filter starts at
     * the shared sample rate before the settings are loaded.
     */
    public EcgMonitor() {
        analyzer = new EcgProcessor();
        analyzer.listener = this;
        config = AppConfig.getInstance();
        leadType = LeadTypes.fromMode(config.ecgChannel);
        resultBuffer = new EcgDataBuffer(60000);
        sink = resultBuffer;
        signalFilter = test.com.EcgProcessor.getInstance();
        signalFilter.start(config.ecgSampleRate);
        loadSettings();
    }

    /**
     * A monitor that works to the given settings, instead of the shared ones, until reloadConfig:
     * the filter and the analyzer run at its ECG and acceleration rates.
     */
    public EcgMonitor(AppConfig config) {
        // this() has already built everything from the shared config and started the filter at the
        // shared rate, so the lines below restart the filter and the analyzer at the given
        // config's rates.
        this();
        this.config = config;
        leadType = LeadTypes.fromMode(config.ecgChannel);
        signalFilter.start(config.ecgSampleRate);
        // If setting a rate fails, the error is only printed; construction still completes, and
        // any rate not applied is left as this() set it.
        try {
            analyzer.setSampleRate(config.ecgSampleRate);
            analyzer.setAccSampleRate(config.accelerateRate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the config and pushes the sample rate to both the filter and the analyzer, and the
     * acceleration rate to the analyzer.
     */
    public final void reloadConfig() throws Exception {
        // If a rate setter throws, config has already been replaced and the filter restarted, but
        // leadType is left unchanged.
        config = AppConfig.getInstance();
        signalFilter.start(config.ecgSampleRate);
        analyzer.setSampleRate(config.ecgSampleRate);
        analyzer.setAccSampleRate(config.accelerateRate);
        leadType = LeadTypes.fromMode(config.ecgChannel);
    }

    private void setLeadIndex(int idx) {
        analyzer.algorithm.leadIndex = idx;
    }

    /**
     * Clears the buffer, releases the algorithm, and zeroes the analyzer's sample count,
     * acceleration sums, the three filter stages and their outputs, so the next data starts from a
     * blank state.
     */
    private void resetAnalysis() {
        resultBuffer.clear();
        EcgProcessor processor = analyzer;
        processor.algorithm.release();
        processor.sampleCount = 0L;
        processor.accumX = 0.0;
        processor.accumY = 0.0;
        processor.accumZ = 0.0;
        com.calnenex.engine.FilterBank accFilter = processor.accProcessor;
        accFilter.firstFilter.reset();
        accFilter.secondFilter.reset();
        accFilter.thirdFilter.reset();
        for (int i = 0; i < accFilter.outputs.length; i++) {
            accFilter.outputs[i] = 0;
        }
    }

    private void setListener(Callback l) {
        listener = l;
    }

    private void checkIdleTimeout() {
        if (lastCheckTime == 0L) lastCheckTime = System.currentTimeMillis();
        // Fires when more than 5000 ms pass without a stamp. It restarts the filter at sampleIndex
        // totalSamples, restarts the analyzer, stores a null result, and re-stamps, so a second
        // restart needs another 5000 ms.
        if (System.currentTimeMillis() - lastCheckTime > 5000L) {
            signalFilter.start(config.ecgSampleRate);
            signalFilter.sampleIndex = totalSamples;
            analyzer.restart();
            sendResult(null);
            lastCheckTime = System.currentTimeMillis();
        }
    }

    private void onResult(EcgResult result) {
        if (result != null) {
            lastCheckTime = System.currentTimeMillis();
            sendResult(result);
        }
        lastResultTime = System.currentTimeMillis();
    }

    /**
     * Called after every ECG package but does work only while started is true. It restarts filter
     * and analyzer, zeroes totalSamples and segmentCount, stores recording at the current package
     * number, then clears started so it fires again only after beginRun.
     */
    private synchronized void emitResult() {
        if (!started) return;
        signalFilter.start(config.ecgSampleRate);
        analyzer.restart();
        SegmentResult resultToSend = new SegmentResult();
        totalSamples = 0L;
        segmentCount = 0L;
        int slot = resultBuffer.put(packageNumber, -16777215, recording);
        resultToSend.packageNumber = packageNumber;
        resultToSend.code = slot;
        if (listener != null) {
            getClass().getSimpleName();
        }
        started = false;
    }

    private static void doNothing() {
    }

    private static void emptyHook() {
    }

    private EcgDataSource getSink() {
        return resultBuffer;
    }

    private static int negateValue(short s) {
        return -s;
    }

    /**
     * Negates in place and returns the same array; the short cast maps -32768 back to -32768.
     */
    private static short[] negateSamples(short[] samples) {
        if (samples == null) return null;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (-samples[i]);
        }
        return samples;
    }

    public final void loadSettings() {
        com.calnenex.ecg.EcgSettings sp = com.calnenex.ecg.EcgSettings.getInstance();
        filterLowPass = sp.filterLowPass;
        filterMuscle = sp.filterMuscle;
        filterPowerLine = sp.filterPowerLine;
        notchMode = sp.notchMode;
        baselineRemoval = sp.filterBaseline;
        invertSignal = sp.invertSignal;
    }

    private void processSamples(short[] samples) {
        // The baseline step works on a copy, so removeBaseline writes into its own array rather
        // than into the array the filter returned.
        short[] processed = test.com.EcgProcessor.applyFilters(samples, notchMode, filterLowPass, filterMuscle, filterPowerLine);
        boolean copied = false;
        if (baselineRemoval) {
            short[] copy = new short[processed.length];
            copied = true;
            System.arraycopy(processed, 0, copy, 0, processed.length);
            processed = removeBaseline(copy);
        }
        // A null here means the baseline routine produced no sample: the package is dropped, with
        // nothing stored and no counter advanced.
        if (processed == null) return;
        if (invertSignal) {
            // When baseline removal already made a fresh array, that array is negated directly
            // instead of being copied again.
            if (!copied) {
                short[] copy = new short[processed.length];
                System.arraycopy(processed, 0, copy, 0, processed.length);
                processed = copy;
            }
            processed = negateSamples(processed);
        }

        resultBuffer.put(packageNumber, leadType, processed);

        // An 8-sample package seeds the native step with its second value, any other length with
        // its first; an empty array throws here.
        short seed = processed.length == 8 ? processed[1] : processed[0];

        com.calnenex.process.HeartRateAnalyzer algo = analyzer.algorithm;
        if (algo.processor != null) {
            int[] outArr = new int[7];
            int[] leadInfo = new int[3];

            // The call fills outArr: index 1 above zero marks a result, index 0 is taken as the
            // new heart rate, and index 5 is passed on as the count to the rhythm check.
            algo.processor.ecgProcessing(algo.nativeHandle, seed, outArr, leadInfo);

            boolean hasResult = outArr[1] > 0;
            int rrCount = hasResult ? outArr[5] : 0;

            int afStatus = algo.processor.atrialFibrillation(algo.nativeHandle, seed, hasResult ? 1 : 0, rrCount);

            if (outArr[1] > 0) {
                algo.lastHeartRate = algo.heartRate;
                algo.heartRate = outArr[0];
                outArr[0] = algo.heartRate;

                int[] cb = new int[3];
                boolean detected = false;
                // Status 4 or more gives cb {1, status, 0} and sets outArr[6] to 12, so status 5
                // yields cb {1,5,0}. Status 2 gives cb {2,0,0} and also sets 12. Status 3 gives cb
                // {3,0,0} and leaves outArr[6] as it was. Any other status leaves cb all zeros.
                if (afStatus >= 4) {
                    detected = true;
                    cb[0] = 1;
                    cb[1] = afStatus;
                } else if (afStatus == 2) {
                    detected = true;
                    cb[0] = 2;
                } else if (afStatus == 3) {
                    detected = false;
                    cb[0] = 3;
                }

                if (detected) outArr[6] = 0x0C;

                if (algo.listener != null) {
                    algo.listener.onBeatDetected(outArr, cb);
                }
            }
        }
        // These counters advance for every stored package, even when there is no native processor.
        algo.ecgSampleCount++;

        analyzer.sampleCount++;

        packageNumber++;
        totalSamples++;

        // config.ecgSampleRate must be nonzero or the modulo throws. At 500, frameCounter steps at
        // packages 500, 1000 and so on. beginRun re-arms after the 3601st step, at package
        // 1,800,500.
        if (packageNumber % config.ecgSampleRate == 0L) {
            frameCounter++;
            if (frameCounter > 3600) {
                frameCounter = 0;
                beginRun();
            }
        }

        // A zero stamp is set on the first package, so the 5000 ms timeout counts from there.
        if (lastCheckTime == 0L) lastCheckTime = System.currentTimeMillis();
        if (System.currentTimeMillis() - lastCheckTime > 5000L) {
            signalFilter.start(config.ecgSampleRate);
            signalFilter.sampleIndex = totalSamples;
            analyzer.restart();
            sendResult(null);
            lastCheckTime = System.currentTimeMillis();
        }

        emitResult();
    }

    @Override
    public final void onEcgData(short[] samples) {
        processSamples(samples);
    }

    private short[] removeBaseline(short[] samples) {
        // Only a one-sample package is passed through the native routine; longer arrays come back
        // unchanged. Samples are shifted by +2048 going in and -2048 coming out: -100 goes in as
        // 1948, and an output of 1950 stores 2. An output of zero or below becomes the 0x7FFF
        // sentinel.
        if (samples.length == 1) {
            int raw = samples[0] + 2048;
            com.calnenex.process.HeartRateAnalyzer algo = analyzer.algorithm;
            short result;
            int out = algo.processor.deletBastline(algo.nativeHandle, raw, baselineBuffer);
            if (out > 0) {
                result = (short) (out - 2048);
            } else {
                result = (short) 0x7FFF;
            }
            // 0x7FFF means the baseline filter produced no sample
            if (result == (short) 0x7FFF) {
                return null;
            }
            samples[0] = result;
        }
        return samples;
    }

    /**
     * Same shift and native call as the one-sample branch of removeBaseline, but it returns the
     * 0x7FFF sentinel instead of null when there is no output.
     */
    private short removeBaselineSample(short value) {
        int input = value + 2048;
        com.calnenex.process.HeartRateAnalyzer algo = analyzer.algorithm;
        int result = algo.processor.deletBastline(algo.nativeHandle, input, baselineBuffer);
        if (result > 0) return (short) (result - 2048);
        return (short) 0x7FFF;
    }

    private static short[][] filterAll(short[][] frames, TestCallEcgActivity.NotchMode mode, boolean f1, boolean f2, boolean f3) {
        // Builds a new outer array with one filtered frame per input frame; frames itself is not
        // changed.
        short[][] out = new short[frames.length][];
        for (int i = 0; i < frames.length; i++) {
            out[i] = test.com.EcgProcessor.applyFilters(frames[i], mode, f1, f2, f3);
        }
        return out;
    }

    /**
     * Returns the result of the last frame whose algorithm output has index 0 above zero. It
     * returns null when no frame qualifies or the library is not loaded. sampleIndex grows once
     * per frame only while the library is loaded.
     */
    private EcgResult analyzeFrames(short[][] frames) {
        EcgResult best = null;
        for (int i = 0; i < frames.length; i++) {
            test.com.EcgProcessor sf = signalFilter;
            short[] frame = frames[i];
            EcgResult ref = null;
            if (TestCallEcgActivity.isLoaded()) {
                short[] leads = test.com.EcgProcessor.selectChannels(frame);
                // Adds 2048 to the first three values of the selected channels before the main
                // routine reads them.
                for (int j = 0; j < 3; j++) leads[j] += 2048;
                short[] algo = TestCallEcgActivity.ECG_main_proc(leads);
                sf.sampleIndex++;
                if (algo[0] > 0) {
                    // The warm-up clock starts at the first detected beat; warmedUp turns true
                    // once warmupMillis has passed since then.
                    if (sf.firstBeat) {
                        sf.firstBeat = false;
                        sf.startTimeMillis = System.currentTimeMillis();
                    }
                    if (!sf.warmedUp && System.currentTimeMillis() - sf.startTimeMillis >= sf.warmupMillis) {
                        sf.warmedUp = true;
                    }
                    long col = (long) (sf.sampleIndex - sf.startOffset);
                    short raw = algo[6];
                    float amp = AppConfig.getInstance().gain;
                    // With gain 2.0 and a raw value of 500, the detector receives 1.0.
                    float scaled = amp * raw / 1000.0f;
                    sf.beatDetector.update(scaled, algo[2]);
                    boolean rateAvailable = false, beatDetected = false;
                    short hr = 0;
                    // Before warm-up, hr stays 0 and rateAvailable and beatDetected stay false.
                    if (sf.warmedUp) {
                        hr = algo[1];
                        rateAvailable = sf.beatDetector.rateAvailable;
                        beatDetected = sf.beatDetector.beatDetected;
                    }
                    EcgResult r = new EcgResult(col, sf.sampleIndex, hr, algo[2], algo[3], algo[24]);
                    r.setRawValues(algo);
                    test.com.EcgProcessor.fillTimingsScaled(r, amp, sf.sampleRate);
                    r.beatDetected = beatDetected;
                    r.rateAvailable = rateAvailable;
                    ref = r;
                }
            }
            if (ref != null) best = ref;
        }
        return best;
    }

    private void sendResult(EcgResult result) {
        // The interval is rescaled for config.ecgSampleRate and narrowed to short. It is copied
        // into params when present, the type is kept in ecgPpsLabel, and the result is stored
        // under code 23.
        if (result != null) {
            short current = (short) test.com.EcgProcessor.scaleByRate(
                    result.interval, config.ecgSampleRate);
            ecgPpsLabel = result.type;
            result.interval = current;
            if (result.params != null) {
                result.params.intervalMs = result.interval;
            }
            resultBuffer.put(packageNumber, 23, result);
            return;
        }
        // A null call stores null under the same code 23 and resets ecgPpsLabel to 0.
        getClass().getSimpleName();
        new StringBuilder("addEcgAnalysisResult--  null   packageNum=").append(packageNumber);
        resultBuffer.put(packageNumber, 23, null);
        ecgPpsLabel = 0;
    }

    @Override
    public final void onEcgSample(short sample) {
        // Each single sample is stored boxed under code 21 at the current package number, which
        // does not advance here.
        resultBuffer.put(packageNumber, 21, new Short(sample));
    }

    public final void start(long recordId, String recordName) {
        // running must be set before beginRun, because beginRun returns without arming while
        // running is false.
        running = true;
        startTime = System.currentTimeMillis();
        lastSendTime = 0L;
        recording = new com.dallatec.storage.EcgRecord(recordId, recordName);
        beginRun();
    }

    /**
     * Synchronized on the same monitor as emitResult, so arming and the one-shot emission cannot
     * interleave.
     */
    private synchronized void beginRun() {
        if (!running) return;
        frameCounter = 0;
        if (!started) {
            started = true;
        }
    }

    @Override
    public final void onAccSample(short accX, short accY, short accZ) {
        // The mix of the unfiltered axes is stored under code 22; a second mix below uses the axes
        // after the optional filter.
        short[] accumulator = com.calnenex.engine.ChannelMixer.getInstance().mixChannels(accX, accY, accZ);
        resultBuffer.put(packageNumber, 22, accumulator);

        short[] imuLeads = new short[3];

        EcgProcessor algo = analyzer;
        short x = accX;
        short y = accY;
        short z = accZ;
        if (algo.filterEnabled) {
            algo.accProcessor.process(x, y, z);
            short[] filtered = algo.accProcessor.outputs;
            x = filtered[0];
            y = filtered[1];
            z = filtered[2];
        }

        short[] mixed = com.calnenex.engine.ChannelMixer.getInstance().mixChannels(x, y, z);

        // In raw mode the analyzer gets the axes after the optional filter, without mixing;
        // otherwise it gets the mixed channels.
        if (algo.rawMode) {
            imuLeads[0] = EcgProcessor.wrapTo10Bit(x);
            imuLeads[1] = EcgProcessor.wrapTo10Bit(y);
            imuLeads[2] = EcgProcessor.wrapTo10Bit(z);
            algo.feedAccData(x, y, z);
        } else {
            imuLeads[0] = EcgProcessor.wrapTo10Bit(mixed[0]);
            imuLeads[1] = EcgProcessor.wrapTo10Bit(mixed[1]);
            imuLeads[2] = EcgProcessor.wrapTo10Bit(mixed[2]);
            algo.feedAccData(mixed[0], mixed[1], mixed[2]);
        }

        segmentCount++;
        long nextTimestamp = System.currentTimeMillis();
        // If start was not called, or stop has run, the first acceleration sample sets startTime.
        if (startTime == 0L) startTime = nextTimestamp;
        // lastSendTime moves at most once per 1000 ms of wall time.
        if (nextTimestamp - lastSendTime > 1000L) {
            lastSendTime = nextTimestamp;
        }
    }

    @Override
    public final void onFlagChanged(boolean flag) {
        resultBuffer.put(packageNumber, -16777213, Boolean.valueOf(flag));
    }

    @Override
    public final void onReset() {
        resultBuffer.put(packageNumber, -16777214, null);
    }

    @Override
    public final void onEvent(int code) {
        resultBuffer.put(packageNumber, -16777216, new Short((short) code));
    }

    @Override
    public final void onAccData(double[] data) {
        resultBuffer.put(packageNumber, 25, data);
    }

    public final void stop() {
        // Clearing running makes later beginRun calls do nothing. started is not cleared, so an
        // emission already armed still fires on the next ECG package, with recording now null.
        startTime = 0L;
        segmentCount = 0L;
        lastSendTime = 0L;
        running = false;
        recording = null;
    }

    @Override
    public final void onBeat(EcgResult result, int[] leadArr) {
        // Does the same as onResult, and also stores the first two lead values under code 251. A
        // leadArr shorter than two elements with a positive first value would throw.
        if (result != null) {
            lastCheckTime = System.currentTimeMillis();
            sendResult(result);
        }
        lastResultTime = System.currentTimeMillis();
        if (leadArr[0] > 0) {
            int[] info = new int[2];
            info[0] = leadArr[0];
            info[1] = leadArr[1];
            resultBuffer.put(packageNumber, 251, info);
        }
    }

    /**
     * The only use in this code is the non-null check on listener in emitResult.
     */
    public interface Callback {
        void onStart();

        void onStop();
    }
}
