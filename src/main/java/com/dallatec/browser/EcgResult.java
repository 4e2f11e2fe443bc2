/*
 * Holds one beat as mutable fields that either constructor fills. The full constructor takes the
 * sample index and heart rate. The short one, which EcgRecord.addResult uses, takes the position,
 * type, code and interval and narrows each int to a short.
 */
package com.dallatec.browser;

import com.dallatec.analysis.model.EcgParams;

/**
 * One analysed beat: where it is, its rate, interval, type and code, the raw result values it
 * came from and the measurements taken from them.
 */
public class EcgResult {
	/** Sample at which the beat starts. */
	public long position;

	/** Sample count when the result came. */
	public long sampleIndex;

	public short heartRate;

	/** RR interval, in samples as the analysis gives it; milliseconds once stored. */
	public short interval;

	public short durationSamples;

	/** Beat type, 0 to 7, named by test.com.EcgProcessor.getBeatCode. */
	public short type;

	/** Rhythm code, 0 to 16, named by test.com.EcgProcessor.getDiagnosisName; 12 is AF. */
	public short code;

	/** Text drawn over the beat. */
	public String label;

	public short rate;
	public boolean beatDetected;
	public boolean rateAvailable;

	/** The 25 raw result values, indexed as test.com.EcgProcessor.RESULT_INDEX_0 to 24. */
	public short[] rawValues;

	/**
	 * Made with each result, and empty until something fills it.
	 */
	public EcgParams params = new EcgParams();

	public EcgResult(long position, long sampleIndex, short heartRate, short interval, short type,
			short code) {
		this.position = position;
		this.sampleIndex = sampleIndex;
		this.heartRate = heartRate;
		this.interval = interval;
		this.type = type;
		this.code = code;
	}

	public EcgResult(long position, int type, int code, int interval) {
		this.position = position;
		this.type = (short) type;
		this.code = (short) code;
		// Casting keeps the low 16 bits, so an interval above 32767 wraps to a negative value.
		this.interval = (short) interval;
	}

	public final void setRawValues(short[] values) {
		// Stores the caller's array itself, so later writes to that array show here.
		this.rawValues = values;
	}
}
