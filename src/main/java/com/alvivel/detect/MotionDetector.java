/*
 * Decides whether motion is present from a stream of scalar samples, such as acceleration
 * magnitudes, held in a ring buffer. The level sets how many windows of windowLength samples the
 * buffer holds, the per-sample deviation threshold and the share of deviating samples needed. Each
 * addSample or addAccSample call stores the value, recomputes the mean over the filled part of the
 * buffer and counts the samples whose deviation from it reaches the threshold. Calling setLevel
 * reallocates the buffer and drops all earlier samples.
 */
package com.alvivel.detect;

import android.util.FloatMath;

/**
 * 基于加速度模值的运动状态判别器。
 *
 * 内部维护环形缓冲区; 每加入一个采样, 统计相对均值偏离百分率不低于阈值的点,
 * 其占比达到 requiredPercent 即判定为运动。
 * <p>
 * 偏离百分率 = |采样值 - 均值| / 采样值 * 100。
 */
public final class MotionDetector {
    /**
     * Sized windowCount * windowLength by initWindow; with MID and a window length of 5 that is 2
     * * 5 = 10 slots.
     */
    private float[] samples;
    private int writeIndex = 0, windowCount = 1, windowLength = 5;
    private Config.Level currentLevel = Config.Level.MID;

    /** 偏离百分率阈值、超阈值点数、判定所需百分比 */
    private int deviationThreshold = 10, aboveCount = 0, requiredPercent = 0;
    /** 均值相对最新采样的偏离百分率 */
    int scaledAverage = 0;
    /** 最新采样值 */
    float lastSample = 0;
     /** 缓冲区是否已写满一轮 */
    boolean filled = false;
     /** 最近一次判定结果 */
    boolean detected = false;

    /**
     * Keeps the field defaults for the threshold (10) and required percent (0), since only
     * initWindow runs here.
     */
    private MotionDetector(int windowCount, int windowLength) {
        this.windowLength =windowLength;
        initWindow(windowCount);
    }

    public MotionDetector(Config.Level level, int windowLength) {
        // windowLength must be set before setLevel, because initWindow sizes the buffer from it.
        this.windowLength =windowLength;
        setLevel(level);
    }

    public final void setLevel(Config.Level level) {
        this.currentLevel = level;
        initWindow(this.currentLevel.bufferSets);
        this.deviationThreshold = this.currentLevel.thresholdValue;
        this.requiredPercent = this.currentLevel.minPercent;
    }

    private int getWindowCount() { return windowCount; }

    private int getRequiredPercent() { return requiredPercent; }
    private void setRequiredPercent(int percent) { this.requiredPercent = percent; }

    private int getAboveCount() { return aboveCount; }

    private synchronized String describeState() {
        int total = samples.length;
        return aboveCount + "/" + total;
    }

    /** 均值相对最新采样的偏离百分率: |均值 - 最新值| / 均值 * 100。*/
    private int getScaledAverage() { return scaledAverage; }

    private int getDeviationThreshold() { return deviationThreshold; }

    /** 设置偏离百分率阈值。 */
    private void setDeviationThreshold(int threshold) { this.deviationThreshold = threshold; }


    /**
     * Resets the write position and both flags together with the new array, so later averages
     * cover only samples written after this call.
     */
    private synchronized void initWindow(int count) {
        this.windowCount = count;
        this.writeIndex = 0;
        this.filled = false;
        this.detected = false;
        this.samples = new float[count * this.windowLength];
    }

    public final synchronized boolean addSample(float sample) {
        samples[writeIndex] = sample;
        lastSample = sample;
        writeIndex++;
        if (writeIndex >= samples.length) {
            // 写满一轮后回到开头
            if (!filled) filled = true;
            writeIndex = 0;
        }

        float sum = 0;
        int count = samples.length;
        if (!filled) count = writeIndex;
        for (int i = 0; i < count; i++) {
            sum += samples[i];
        }
        // Prevents a zero average, which is the divisor when scaledAverage is computed.
        if (sum == 0) sum = 0.0001f;
        float avg = sum / count;
        scaledAverage = deviationPercent(avg, lastSample);

        int above = 0;
        for (int i = 0; i < count; i++) {
            // Each deviation is relative to the sample itself. For a sample of 0, the result is
            // Infinity, which rounds to Integer.MAX_VALUE and so counts, or NaN, which rounds to
            // 0.
            float deviation = deviationPercent(samples[i], avg);
            if (deviation >= deviationThreshold) {
                above++;
            }
        }
        aboveCount = above;
        int threshold = requiredPercent;
        // Worked example at HIGH (threshold 10, 15 %, window of 5) with samples 10, 10, 10, 10,
        // 13: the average is 10.6, the 10s deviate by 6 and the 13 by 18. That gives 1 of 5 above
        // the threshold, so pct is 20, which is at least 15, and the result is detected.
        int pct = 100 * aboveCount / count;
        detected = pct >= threshold;

        return detected;
    }

    /** 以三轴模值 sqrt(ax^2+ay^2+az^2) 作为采样加入。 */
    public final synchronized boolean addAccSample(float ax, float ay, float az) {
        return addSample(magnitude(ax, ay, az));
    }

    private boolean isDetected() { return detected; }

    /**
     * Repeats addSample's evaluation without storing a sample. It needs at least one sample since
     * the last initWindow, because count is the write position until the buffer fills.
     */
    private boolean updateDetection() {
        float sum = 0;
        int count = samples.length;
        // 未写满时只统计已写入的点
        if (!filled) count = writeIndex;
        for (int i = 0; i < count; i++) {
            sum += samples[i];
        }
        if (sum == 0) sum = 0.0001f;
        float avg = sum / count;
        scaledAverage = deviationPercent(avg, lastSample);

        int above = 0;
        for (int i = 0; i < count; i++) {
            float deviation = deviationPercent(samples[i], avg);
            if (deviation >= deviationThreshold) {
                above++;
            }
        }
        aboveCount = above;
        int threshold = requiredPercent;
        int pct = 100 * aboveCount / count;
        detected = pct >= threshold;
        return detected;
    }

    private static int deviationPercent(float value, float baseline) {
        // Divides by value, not baseline, so the caller's argument order decides which of the two
        // is the reference.
        return Math.round(Math.abs(value - baseline) / value * 100);
    }

    private static float magnitude(float ax, float ay, float az) {
        return FloatMath.sqrt(ax * ax + ay * ay + az * az);
    }

    private static float scale(int deviation, float avg) {
        return deviation * avg;
    }
}
