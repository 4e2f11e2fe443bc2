/*
 * Declares the read-only settings an ECG channel source exposes: channel type, display width and
 * scale, filter, sample rate, value range, resolution, buffer size, offset, inversion, status
 * flags, name and device information. Implementations supply every value.
 */
package com.dallatec.browser;

import com.dallatec.chart.ChannelConfig;

public abstract interface EcgConfig
{
  public abstract ChannelModes.EcgChannel getChannelType();

  public abstract int getWidth();

  public abstract float getScale();

  public abstract int getChannelCount();

  public abstract ChannelModes.Filter getFilterType();

  public abstract int getSampleRate();

  public abstract boolean isEnabled();

  public abstract boolean isCalibrated();

  public abstract boolean isConnected();

  public abstract ChannelConfig getDeviceInfo();

  public abstract String getName();

  public abstract int getBufferSize();

  public abstract int getOffset();

  public abstract float getResolution();

  public abstract int getMaxValue();

  public abstract int getMinValue();

  public abstract boolean isInverted();
}
