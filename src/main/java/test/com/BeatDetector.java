/*
 * Call update once per reported beat and reset to start over; intervals is a ring of the latest
 * RATE_BEATS accepted intervals, and count is how many have come since the run began.
 */
package test.com;

/**
 * Follows the R amplitude and the RR interval of each beat the analysis reports.
 * beatDetected holds while the last beat reaches MIN_AMPLITUDE_MV; rateAvailable once the last
 * RATE_BEATS intervals of such beats each lie within an eighth of their mean, and rate is then
 * that mean, in the samples update is given.
 */
public class BeatDetector {
  static final float MIN_AMPLITUDE_MV = 0.15F;
  static final int RATE_BEATS = 4;

  public boolean beatDetected = false;
  public boolean rateAvailable = false;
  public short rate = 0;

  short[] intervals = new short[RATE_BEATS];
  int count = 0;

  public void reset() {
    beatDetected = false;
    rateAvailable = false;
    rate = 0;
    count = 0;
  }

  /**
   * A beat below the amplitude, or without an interval, starts the run of intervals again.
   */
  public void update(float amplitudeMv, short interval) {
    beatDetected = amplitudeMv >= MIN_AMPLITUDE_MV;
    if (!beatDetected || interval <= 0) {
      count = 0;
      rateAvailable = false;
      return;
    }
    // count % RATE_BEATS overwrites the oldest interval once the ring is full.
    intervals[count % RATE_BEATS] = interval;
    count++;
    if (count < RATE_BEATS) {
      return;
    }
    int sum = 0;
    for (short value : intervals) {
      sum += value;
    }
    int mean = sum / RATE_BEATS;
    rateAvailable = true;
    for (short value : intervals) {
      // For example, 200, 200, 200, 240 has mean 210, and 30 * 8 = 240 exceeds 210, so no rate is
      // given; rate keeps its last value.
      if (Math.abs(value - mean) * 8 > mean) {
        rateAvailable = false;
      }
    }
    if (rateAvailable) {
      rate = (short) mean;
    }
  }
}
