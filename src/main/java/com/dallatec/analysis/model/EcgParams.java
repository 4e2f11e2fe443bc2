/*
 * Holds one beat's measurements as plain fields with no behaviour. Readers get whatever was last
 * written, and every field except offset is a short, so values outside -32768 to 32767 cannot be
 * held.
 */
package com.dallatec.analysis.model;

/**
 * Measurements of one beat, in milliseconds for times and in amplitude units times gain for
 * amplitudes, as test.com.EcgProcessor.fillTimingsScaled fills them from the raw result values.
 */
public class EcgParams {
  public short firstValue;
  public short secondValue;
  public short fourthValue;
  public short extraValue;

  // amplitudes against the baseline, from raw slots 6, 8 and 11 to 14
  public short amplitude6;
  public short amplitude8;
  public short amplitude11;
  public short amplitude12;
  public short amplitude13;
  public short amplitude14;

  // times from raw slots 15 to 22
  public short time15;
  public short time16;
  public short time17;
  public short time18;
  public short time19;
  public short time20;
  public short time21;
  public short time22;

  public short combinedTime;
  public short timeGap;
  public short intervalMs;
  public short durationMs;

  // samples from the current sample back to the beat start
  public int offset;
}
