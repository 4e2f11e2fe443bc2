/*
 * Holds per-channel settings: a mode byte, two enable flags, and filter, notch, DC-block and debug
 * switches that always start off. The nested ChannelType enum builds one ChannelConfig for each of
 * its three constants when the enum is first loaded, so every use of a constant shares that single
 * mutable instance. fromCode turns a numeric code into a constant.
 */
package com.dallatec.chart;

public final class ChannelConfig {

    public static final byte MODE_ALTERNATING = 1;
    public static final byte MODE_FULL = 2;
    public static final byte MODE_NONE = 0;
    static final boolean FLAG_ALPHA = true;
    static final boolean FLAG_BETA = false;
    static final boolean FLAG_DELTA = false;
    static final boolean FLAG_GAMMA = true;
    public boolean dcBlockOn;
    public boolean debugOn;
    public boolean primaryEnabled;
    public byte mode;
    public boolean filterOn;
    public boolean notchOn;
    public boolean secondaryEnabled;

    /**
     * The early assignments are all replaced by the later ones, so the final state is mode =
     * channelType, the two flags from the arguments, and the four switches false.
     */
    ChannelConfig(byte channelType, boolean primaryEnabled, boolean secondaryEnabled) {
        this.primaryEnabled = false;
        this.secondaryEnabled = true;
        this.mode = -1;
        this.filterOn = false;
        this.notchOn = false;
        this.dcBlockOn = false;
        this.debugOn = false;
        this.mode = channelType;
        this.primaryEnabled = primaryEnabled;
        this.secondaryEnabled = secondaryEnabled;
        this.filterOn = false;
        this.notchOn = false;
        this.dcBlockOn = false;
        this.debugOn = false;
    }

    /**
     * Only 0, 1 and 2 map to a constant; any other code yields null, so callers must check the
     * result before using it.
     */
    private static ChannelType fromCode(int code) {
        switch (code) {
            case 0:
                return ChannelType.A04;
            case 1:
                return ChannelType.A05;
            case 2:
                return ChannelType.USB;
            default:
                return null;
        }
    }

    public enum ChannelType {
        A04((byte) 0, false, true),
        A05((byte) 1, true, true),
        USB((byte) 2, false, false);

        final ChannelConfig config;

        ChannelType(byte channelType, boolean primaryEnabled, boolean secondaryEnabled) {
            this.config = new ChannelConfig(channelType, primaryEnabled, secondaryEnabled);
        }

        private ChannelConfig getConfig() {
            return this.config;
        }
    }
}
