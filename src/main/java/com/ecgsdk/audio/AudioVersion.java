/*
 * Holds only two string constants, read together wherever the SDK reports its version.
 */
package com.ecgsdk.audio;

/**
 * The version of the audio-jack device part, which EcgSdk's version report prints as DATE(CODE).
 * The part ships with the SDK, so it carries the SDK's release.
 */
public final class AudioVersion {
    public static final String DATE = "20170421";
    public static final String CODE = "1.2.7";
}
