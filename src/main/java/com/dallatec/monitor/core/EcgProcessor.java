/*
 * Drives a HeartRateAnalyzer and registers itself as its SignalListener. Each ECG value passed to
 * process goes through the analyzer's native ecgProcessing and atrialFibrillation calls; a
 * detected beat comes back through onBeatDetected, which builds an EcgResult for the Listener.
 * Acceleration triples pass through optional filtering and ChannelMixer in processAccSample, then
 * through feedAccData into accProcessing, and return via onAccResult to Listener.onAccData. The
 * ECG and acceleration rates are kept in fields so that restart can rebuild the analyzer with the
 * same settings. sampleCount counts ECG samples and gives each beat its position.
 */
package com.dallatec.monitor.core;

import com.dallatec.browser.EcgResult;
import com.dallatec.chart.AppConfig;
import com.calnenex.engine.ChannelMixer;
import com.calnenex.engine.FilterBank;
import com.calnenex.engine.OffsetFilterBank;
import com.calnenex.process.HeartRateAnalyzer;
import com.calnenex.process.SignalListener;
import test.com.BeatDetector;

/**
 * EcgProcessor — 心电与加速度数据的处理引擎。
 * 职责：封装 HeartRateAnalyzer 算法实例，处理 ECG / ACC 采样，并把结果回调给 Listener。
 */
public final class EcgProcessor implements SignalListener {
    /**
     * restart replaces this object, so methods read the field afresh on each call instead of
     * keeping a reference.
     */
    public HeartRateAnalyzer algorithm = new HeartRateAnalyzer();
    public Listener listener;
    /**
     * Applied only when filterEnabled is true; resetState clears its three filters and its
     * outputs.
     */
    public OffsetFilterBank accProcessor = new OffsetFilterBank();

    private boolean accSampleEnabled = false;
    /**
     * Chooses whether processAccSample outputs and reports the raw axes or the mixed axes.
     */
    public boolean rawMode = false;
    public boolean filterEnabled = false;
    /**
     * Passed to setAccParams only when an acceleration rate of 25 or 50 is set, so a setThresholds
     * change takes effect at the next such call.
     */
    private int accThresholdX = HeartRateAnalyzer.DEFAULT_ACC_THRESHOLD_X;
    private int accThresholdY = HeartRateAnalyzer.DEFAULT_ACC_THRESHOLD_Y;
    private int accThresholdZ = HeartRateAnalyzer.DEFAULT_ACC_THRESHOLD_Z;
    /**
     * Only 200 or 500 is stored; onBeatDetected uses it to turn intervals in samples into
     * milliseconds.
     */
    private int sampleRate = HeartRateAnalyzer.DEFAULT_ECG_RATE;
    private int accSampleRate = 50;

    public double accumX = 0;
    public double accumY = 0;
    public double accumZ = 0;
    /**
     * Incremented after each processEcg call's beat callback, so during a callback it is the index
     * of the current sample.
     */
    public long sampleCount = 0;
    private BeatDetector rateEstimator = new BeatDetector();

    public interface Listener {
        void onAccData(double[] accData);
        void onBeat(EcgResult ecgResult, int[] afData);
    }

    public EcgProcessor() {
        this.algorithm.listener = this;
        this.rateEstimator.reset();
        try {
            setSampleRate(HeartRateAnalyzer.DEFAULT_ECG_RATE);
            // A rate of 0 disables acceleration processing and never throws.
            setAccSampleRate(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts at the ECG and acceleration rates of the given settings.
     */
    public EcgProcessor(AppConfig config) {
        this();
        try {
            // An unsupported ECG rate is ignored without an error. An unsupported acceleration
            // rate throws, and the exception is printed here, leaving the rates set by this().
            setSampleRate(config.ecgSampleRate);
            setAccSampleRate(config.accelerateRate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one ECG frame: beats are found on its first value, on the second (lead II) of an
     * eight-value frame.
     */
    public final void process(short[] frame) {
        // An empty frame throws ArrayIndexOutOfBoundsException.
        processEcg(frame.length == 8 ? frame[1] : frame[0]);
    }

    // === 内部方法 ===

    private void setListener(Listener listener) { this.listener = listener; }

    private int getVersion() { return this.algorithm.getVersion(); }

    private short[] processAccSample(short x, short y, short z) {
        if (this.filterEnabled) {
            accProcessor.process(x, y, z);
            x = accProcessor.outputs[0];
            y = accProcessor.outputs[1];
            z = accProcessor.outputs[2];
        }
        // Mixing runs even in raw mode, where its result is discarded.
        short[] axis = ChannelMixer.getInstance().mixChannels(x, y, z);
        short[] processed = new short[3];
// RAW 模式输出并上报原始三轴; 默认模式输出并上报混合后的三轴。
        if (this.rawMode) {
            processed[0] = EcgProcessor.wrapTo10Bit(x);
            processed[1] = EcgProcessor.wrapTo10Bit(y);
            processed[2] = EcgProcessor.wrapTo10Bit(z);
            // The unwrapped values go to the analyzer; only the returned array is wrapped.
            feedAccData(x, y, z);
        } else {
            processed[0] = EcgProcessor.wrapTo10Bit(axis[0]);
            processed[1] = EcgProcessor.wrapTo10Bit(axis[1]);
            processed[2] = EcgProcessor.wrapTo10Bit(axis[2]);
            feedAccData(axis[0], axis[1], axis[2]);
        }
        return processed;
    }

    public final void feedAccData(short x, short y, short z) {
        HeartRateAnalyzer algo = this.algorithm;
        if (algo.processor != null) {
            double[] accResult = new double[6];
            // accResult[0] becomes accActivity. The whole six-element array then goes to
            // algo.listener, which is this object after the constructor or restart, so it reaches
            // Listener.onAccData.
            algo.processor.accProcessing(algo.nativeHandle, x, y, z, accResult);
            algo.accActivity = (int) accResult[0];
            if (algo.listener != null) {
                algo.listener.onAccResult(accResult);
            }
        }
        // Counted even when there is no native processor.
        algo.accSampleCount++;
    }

// 加 512 偏移后取低 10 位 (& 0x3FF, 即模 1024)。
    public static short wrapTo10Bit(short value) {
        // Examples: -512 becomes 0, 511 becomes 1023, and 512 wraps to 0, because 1024 & 0x3FF is
        // 0.
        return (short) ((value + 512) & 0x3FF);
    }

    private double convertRate(double hr) {
        // Example: at 500 Hz, 120 gives 120 / 500 / 60 = 0.004.
        return (1.0 * hr / sampleRate) / 60;
    }

    private void setSignalMode(int mode) { this.algorithm.leadIndex = mode; }

    public final void setSampleRate(int sampleRate) throws Exception {
        switch (sampleRate) {
            case 200:
            case 500:
                this.sampleRate = sampleRate;
                this.algorithm.setEcgSampleRate(this.sampleRate);
                break;
            // Any other rate leaves the previous rate in place and raises no error.
            default:
                break;
        }
    }

    private void setThresholds(int x, int y, int z) {
        this.accThresholdX = x;
        this.accThresholdY = y;
        this.accThresholdZ = z;
    }

    /** 设置 ACC 采样率: 25/50 启用加速度处理, 0/1/5 禁用。 */
    public final void setAccSampleRate(int accSample) throws Exception {
        switch (accSample) {
            case 25:
            case 50:
                this.accSampleRate = accSample;
                this.accSampleEnabled = true;
                // 设置加速度参数与采样率
                this.algorithm.setAccParams(accThresholdX, accThresholdY, accThresholdZ);
                algorithm.setAccSampleRate(accSample);
                break;
            case 0:
            case 1:
            case 5:
                this.accSampleEnabled = false;
                // Stored as 0 even for 1 or 5, so restart re-applies the disabled state through
                // case 0.
                this.accSampleRate = 0;
                break;
            default:
                // The constructors and restart catch this and print it.
                throw new Exception("accSampleSetError  unknow param accSample=" + accSample);
        }
    }

    /**
     * Releases the analyzer but keeps the same object in the field, unlike restart, which installs
     * a new one.
     */
    public final void resetAlgorithm() { this.algorithm.release(); }

    /**
     * Also zeroes the sample counter, the accumulators and the acceleration filter state, which
     * resetAlgorithm leaves alone.
     */
    private void resetState() {
        algorithm.release();
        sampleCount = 0L;
        accumX =0;
        accumY =0;
        accumZ =0;
        FilterBank filters = this.accProcessor;
        filters.firstFilter.reset();
        filters.secondFilter.reset();
        filters.thirdFilter.reset();
        for (int i = 0; i < filters.outputs.length; i++) {
            filters.outputs[i] = 0;
        }
    }

    /** 销毁旧算法实例, 创建全新实例, 恢复采样率和加速度采样率设置。 */
    public final void restart() {
        this.algorithm.release();
        this.algorithm = new HeartRateAnalyzer();
        // The listener is wired before the rates are re-applied, so the new analyzer reports back
        // to this object.
        this.algorithm.listener = this;
        this.rateEstimator.reset();
        try {
            setSampleRate(this.sampleRate);
            setAccSampleRate(this.accSampleRate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getLibraryVersion() {
            StringBuffer sb = new StringBuffer();
        sb.append("so:");
        // A temporary analyzer is created only to read the version and is released at once.
        HeartRateAnalyzer algo = new HeartRateAnalyzer();
        sb.append(algo.getVersion());
        algo.release();
        return sb.toString();
    }

    private int getVersionCode() {
        return this.algorithm.getVersion();
    }

    private void clearAccumX() { accumX = 0; }

    // === SignalListener 回调 ===

    @Override
    public final void onAccResult(double[] accData) {
        if (this.listener != null) {
            this.listener.onAccData(accData);
        }
    }

    // === 内部方法 ===

    private void notifyAccData(double[] info) {
        if (this.listener != null) {
            this.listener.onAccData(info);
        }
    }

    @Override
    public final void onBeatDetected(int[] info, int[] afResult) {

        // Because processEcg increments sampleCount after this callback, this is the index of the
        // sample that reported the beat.
        long positionEcg       = sampleCount;
            int[] array         = info;
        EcgResult result;
// 将心跳检测结果 info 封装为 EcgResult，并附上 short[25] 参数数组。
        // array[1] is the interval in samples. A value of 0 or less means no beat, and the
        // listener still gets a null result along with afResult.
        if (array[1] > 0) {
            int rawInterval = array[1];
// 间期由采样点数换算为毫秒。
            int length = (int) ((1000.0f / sampleRate) * array[1]);
            array[1] = length;
            result = new EcgResult(positionEcg - array[2],
                    sampleCount,
                    (short) array[0],
                    (short) rawInterval,
                    (short) array[5],
                    (short) array[6]);
            float gain = AppConfig.getInstance().gain;
            // Amplitude array[3] scaled by the configured gain and divided by 1000.
            float mv   = (gain * array[3] / 1000.0F) ;
// 用幅值与间期更新心率估计。
            rateEstimator.update(mv, (short) rawInterval);
            result.rate = rateEstimator.rate;
            result.rateAvailable = rateEstimator.rateAvailable;

// 按固定下标填入 short[25] 参数数组。
            short[] values = new short[25];
            values[6] = (short) array[3];
            values[21] = (short) array[4];
            values[2] = (short) rawInterval;
            values[1] = (short) array[0];
            values[3] = (short) array[5];
            values[24] = (short) array[6];
            result.setRawValues(values);
            result.params.offset = array[2];
            // Fully qualified because a different class with the same simple name is meant.
            test.com.EcgProcessor.fillTimingsScaled(result, gain, sampleRate);
        } else {
            result = null;
        }
        if (this.listener != null) {
            this.listener.onBeat(result, afResult);
        }
    }

    private int removeBaseline(int ecgIn, int[] outputArray) {
        HeartRateAnalyzer algo = this.algorithm;
        // Runs the native baseline removal on one value using the current analyzer's handle.
        return algo.processor.deletBastline(algo.nativeHandle, ecgIn, outputArray);
    }

    private void processEcg(short ecgValue) {
        HeartRateAnalyzer algo = this.algorithm;
        short raw = ecgValue;
        // 心跳检测
        if (algo.processor != null) {
            // sect receives seven beat values from the native call; afInput is passed in but not
            // read afterwards.
            int[] sect = new int[7];
            int[] afInput = new int[3];
            algo.processor.ecgProcessing(algo.nativeHandle, raw, sect, afInput);
            int hasBeat = sect[1] > 0 ? 1 : 0;
            int qrsType = sect[1] > 0 ? sect[5] : 0;
            // Called for every sample, with the beat flag and QRS type set to zero when no beat
            // was found.
            int decision = algo.processor.atrialFibrillation(algo.nativeHandle, raw, hasBeat, qrsType);
            if (sect[1] > 0) {
                algo.lastHeartRate = algo.heartRate;
                algo.heartRate = sect[0];
                // Stores back the same value.
                sect[0] = algo.heartRate;
                boolean isAf = false;
                int[] af = new int[3];
                // A decision of 4 or more gives af[0] 1 with the decision in af[1]; 2 gives af[0]
                // 2; 3 gives af[0] 3 but is not treated as AF; any other value leaves af all zero.
                if (decision >= 4) {
                    isAf = true;
                    af[0] = 1;
                    af[1] = decision;
                } else if (decision == 2) {
                    isAf = true;
                    af[0] = 2;
                } else if (decision == 3) {
                    isAf = false;
                    af[0] = 3;
                }
                // For AF beats, the value in sect[6] is replaced by 12, and this value reaches the
                // EcgResult and values[24].
                if (isAf) sect[6] = 12;
                if (algo.listener != null) {
                    algo.listener.onBeatDetected(sect, af);
                }
            }
        }
        // Incremented after the callback, so beat positions refer to this sample.
        algo.ecgSampleCount++;
        sampleCount++;
    }
}
