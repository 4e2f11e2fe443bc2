/*
 * Converts ECG gain (mm/mV) and sweep speed (mm/s) into pixel-based drawing factors, using the
 * screen's pixels per millimetre and the configured sample count and rate. updatePixels derives
 * the vertical factors from gain and pushes samplesPerPixel into the shared DisplayOutput.
 * updateSampleStep derives the horizontal factors from sweep speed. Each setter recomputes
 * whichever side it changes. Gain steps among 5, 10 and 20, and speed among 12.5, 25 and 50.
 */
package com.dallatec.browser;

import com.dallatec.chart.AppConfig;
import com.dallatec.chart.ScreenMetrics;

public final class WaveformScale {
	public static final float GAIN_5 = 5.0F;

	public static final float GAIN_10 = 10.0F;

	public static final float GAIN_20 = 20.0F;

	public static final float SPEED_12_5 = 12.5F;

	public static final float SPEED_25 = 25.0F;

	public static final float SPEED_50 = 50.0F;

	public static final String UNIT_SPEED = "MM/S";

	public static final String UNIT_GAIN = "MM/mV";

	static final float DEFAULT_GAIN = 10.0F;

	static final float DEFAULT_SPEED = 25.0F;

	/**
	 * 心电的增益
	 */
	float gain = DEFAULT_GAIN;

	/**
	 * 心电的扫速
	 */
	float sweepSpeed = DEFAULT_SPEED;

	/**
	 * 屏幕每毫米对应的像素数
	 */
	public ScreenMetrics metrics;

	public AppConfig config;

	/**
	 * 屏幕输出对象
	 */
	DisplayOutput output;

	/**
	 * 每个像素包含心电数据点的个数
	 */
	double pixelStep;

	/**
	 * 每毫伏的像素数
	 */
	public double pixelsPerMillivolt;

	/**
	 * 采样点数 / 扫速 / 每毫米像素数
	 */
	float sampleStep;

	/**
	 * 每个像素对应的毫秒数
	 */
	public double timePerPixel;

	/**
	 * metrics, config and output must be non-null, because both derived-value updates run here and
	 * read all three.
	 */
	public WaveformScale(ScreenMetrics metrics, AppConfig config,
			DisplayOutput output) {
		this.metrics = metrics;
		this.config = config;
		this.output = output;
		updateSampleStep();
		updatePixels();
	}

	/**
	 * Needed after the public metrics or config objects change, since only these two updates
	 * reread them.
	 */
	public final void refresh() {
		updateSampleStep();
		updatePixels();
	}

	public final void setScale(float gain, float sweepSpeed) {
		this.gain = gain;
		this.sweepSpeed = sweepSpeed;
		updatePixels();
		updateSampleStep();
	}

	/**
	 * 根据当前扫速更新 sampleStep 与 timePerPixel
	 */
	private void updateSampleStep() {
		double pixelsPerMm = this.metrics.getPixelsPerMmX();
		// For example, sampleCount 500 at 25 mm/s and 4 px/mm gives 500 / 25 / 4 = 5.0.
		this.sampleStep = (float) ((double) this.config.sampleCount / this.sweepSpeed / pixelsPerMm);
		// pixelsPerMm × speed / 1000 is pixels per millisecond, and inverting it gives
		// milliseconds per pixel: 4 × 25 / 1000 = 0.1, so 10 ms.
		this.timePerPixel = (1.0D / (pixelsPerMm * this.sweepSpeed / 1000.0D));
	}

	private double getTimePerPixel() {
		return this.timePerPixel;
	}

	public final float getSweepWidth() {
		double pixelsPerMm = this.metrics.getPixelsPerMmX();
		// Pixels swept per second, for example 25 mm/s × 4 px/mm = 100.
		return (float) (this.sweepSpeed * pixelsPerMm);
	}

	/**
	 * 根据当前增益更新 pixelsPerMillivolt 与 pixelStep
	 */
	private void updatePixels() {
		double samples = this.config.sampleRate;

		double verticalPixelsPerMm = this.metrics.getPixelsPerMmY();

		// For example, gain 10 at 4 vertical px/mm gives 40 px per mV.
		this.pixelsPerMillivolt = (this.gain * verticalPixelsPerMm);
		// This equals samples × pixelsPerMillivolt / 1000; a sample rate of 500 with 40 px/mV
		// gives 500 / 25 = 20.0.
		this.pixelStep = (samples / (1000.0D / this.pixelsPerMillivolt));

		// The value is stored in the shared output object, so any gain change reaches
		// DisplayOutput through here.
		this.output.samplesPerPixel = ((float) this.pixelStep);
	}

	private double getPixelsPerMillivolt() {
		return this.pixelsPerMillivolt;
	}

	private double getSampleRate() {
		// Samples per millisecond, divided in float and then widened to double.
		return this.config.sampleRate / 1000.0F;
	}

	private double getPixelStep() {
		return this.pixelStep;
	}

	private float getGain() {
		return this.gain;
	}

	public final void increaseGain() {
		// At 20, or at any value set through setScale, the gain stays unchanged, but pixels are
		// still recomputed.
		if (this.gain == GAIN_10) {
			this.gain = GAIN_20;
		} else if (this.gain == GAIN_5) {
			this.gain = GAIN_10;
		}
		updatePixels();
	}

	public final void decreaseGain() {
		// At 5, or at any value not among the three steps, the gain stays unchanged.
		if (this.gain == GAIN_20) {
			this.gain = GAIN_10;
		} else if (this.gain == GAIN_10) {
			this.gain = GAIN_5;
		}
		updatePixels();
	}

	private void bumpSpeedUp() {
		// Steps the same way as increaseSpeed; at 50 the speed stays unchanged.
		if (this.sweepSpeed == SPEED_12_5) {
			this.sweepSpeed = SPEED_25;
		} else if (this.sweepSpeed == SPEED_25) {
			this.sweepSpeed = SPEED_50;
		}
		updateSampleStep();
	}

	private float getSweepSpeed() {
		return this.sweepSpeed;
	}

	public final void increaseSpeed() {
		if (this.sweepSpeed == SPEED_12_5) {
			this.sweepSpeed = SPEED_25;
		} else if (this.sweepSpeed == SPEED_25) {
			this.sweepSpeed = SPEED_50;
		}
		updateSampleStep();
	}

	public final void decreaseSpeed() {
		// At 12.5, or at any value not among the three steps, the speed stays unchanged, but the
		// sample step is still recomputed.
		if (this.sweepSpeed == SPEED_50) {
			this.sweepSpeed = SPEED_25;
		} else if (this.sweepSpeed == SPEED_25) {
			this.sweepSpeed = SPEED_12_5;
		}
		updateSampleStep();
	}

	private ScreenMetrics getMetrics() {
		return this.metrics;
	}

	private AppConfig getConfig() {
		return this.config;
	}

	private float getSampleStep() {
		return this.sampleStep;
	}

	private static void noOp() {
	}
}
