/*
 * Carries a frame's sequence number and timestamp as public fields.
 */
package com.dallatec.browser;

public final class FrameHeader {
	public int sequence;

	public long timestamp;

	@Override
	public final String toString() {
		return null;
	}
}
