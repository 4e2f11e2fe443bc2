/*
 * Keeps a moving average of float samples in a circular array with a running sum, and returns it
 * truncated to an int. The first update after reset fills every slot with its value, so the
 * average starts at that value instead of climbing up from zeros.
 */
package com.calnenex.fps;

public final class FloatMovingAverage {

	public int windowSize = 4;
	float[] samples;
	float sum = 0;
	int average = 0;
	int index = 0;
	boolean warmingUp = true;

	public FloatMovingAverage() {
		reset();
	}

	public FloatMovingAverage(int windowSize) {
		this.windowSize = windowSize;
		reset();
	}

	private void fillWindow(float value) {
		reset();
		for (int i = 0; i < windowSize; i++) {
			update(value);
		}
	}

	private void reset() {
		samples = new float[windowSize];
		sum = 0;
		average = 0;
		index = 0;
		warmingUp = true;
	}

	public final int update(float value) {
		if (!warmingUp) {
			return pushSample(value);
		} else {
			// Warm-up example: with a window of 4, a first value of 30.5 fills all four slots, the
			// sum is 122 and the result is 30.
			for (int i = 0; i < windowSize; i++) {
				pushSample(value);
			}
			warmingUp = false;
			return average;
		}
	}

	/**
	 * Add a new sample to the moving average
	 */
	private int pushSample(float value) {
		// Taking out the sample about to be overwritten keeps sum equal to the window's total
		// without adding up every slot again.
		sum -= samples[index];
		samples[index] = value;
		sum += samples[index];

		// Truncated to int: a sum of 118.8 over 4 gives 29.
		average = (int) (sum / windowSize);

		index++;
		if (index >= windowSize) {
			index = 0;
		}

		return average;
	}

	@SuppressWarnings("unused")
	private void dumpState() {
		StringBuilder builder = new StringBuilder();
		builder.append("{MovingAverage1:");
		builder.append("[buf1:");
		for (int i = 0; i < windowSize; i++) {
			builder.append(samples[i]).append(",");
		}
		builder.append("]");
		builder.append("[RESULT:").append(average).append("]");
		builder.append("[result1:").append(sum).append("]");
		builder.append("[counter:").append(index).append("]");
		builder.append("}");
	}

}
