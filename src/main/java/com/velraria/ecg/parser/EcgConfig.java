/*
 * Turns a six-value configuration record into public fields that describe a recording. data[0]
 * picks a lead mode, data[1] and data[2] the sampling and data rates, data[3] the buffer sizes and
 * paper speed, data[4] a protocol that may override the mode's channel flags, and data[5] raw
 * flags. applyConfig clears most fields and applies the mode through the configureLeads,
 * setChannels, setSecondaryEnabled and setExtraChannels helpers. It then decodes each remaining
 * code through a lookup method in which 0 or null means an unknown code. valid reports whether the
 * last call passed every check.
 */
package com.velraria.ecg.parser;

public final class EcgConfig {

    /**
     * Mode codes read from data[0]. The switch in applyConfig and the one in configureMode both
     * map 0 through 10 to lead layouts.
     */
    static final byte MODE_ECG_1 = 0;
    static final byte MODE_LEADS_3 = 1;
    static final byte MODE_LEADS_12 = 2;
    static final byte MODE_ECG_4 = 3;
    static final byte MODE_LEADS_8 = 4;
    static final byte MODE_ECG_6 = 5;
    static final byte MODE_ECG_7 = 6;
    static final byte MODE_LEADS_2 = 7;
    static final byte MODE_LEADS_8B = 8;
    static final byte MODE_LEADS_12B = 9;
    static final byte MODE_ECG_10 = 10;

    /**
     * Codes for both data[1] and data[2], but the same code maps to different numbers in
     * sampleRateFor and dataRateFor. For example, code 2 gives a sampling rate of 200 and a data
     * rate of 400.
     */
    static final byte RATE_0 = 0;
    static final byte RATE_1 = 1;
    static final byte RATE_2 = 2;
    static final byte RATE_3 = 3;
    static final byte RATE_4 = 4;
    static final byte RATE_5 = 5;

    /**
     * Codes for the low nibble of data[3]. bufferSizesFor turns each one into a header size and
     * packet size pair.
     */
    static final byte BUFFER_0 = 0;
    static final byte BUFFER_1 = 1;
    static final byte BUFFER_2 = 2;
    static final byte BUFFER_3 = 3;

    static final byte GAIN_0 = 0;
    static final byte GAIN_1 = 1;
    static final byte GAIN_2 = 2;
    static final byte GAIN_3 = 3;
    /**
     * A nibble of 15 yields a zero pair, so packetSize and headerSize end up 0 while the call
     * still succeeds.
     */
    static final byte BUFFER_NONE = 15;

    /**
     * Codes for bit 4 of data[3]. paperSpeedFor maps 0 to 50 and 1 to 25.
     */
    static final byte PAPER_SPEED_0 = 0;
    static final byte PAPER_SPEED_1 = 1;

    /**
     * sampleRateFor accepts this code and returns it unchanged as a rate of 127.
     */
    static final byte UNKNOWN_LIMIT = 127;

    /**
     * Values of data[4]. Only 0 and 2 change fields in applyConfig; every other value keeps the
     * mode's settings.
     */
    static final byte PROTOCOL_0 = 0;
    static final byte PROTOCOL_1 = 1;
    static final byte PROTOCOL_2 = 2;
    static final byte PROTOCOL_3 = 3;

    /**
     * type holds data[0] once the mode is recognised. channelCount is the mode's lead count, and
     * recordedChannels matches the number of entries in leadNames (12 and 8 for mode 2).
     */
    public int type = 0;
    public int channelCount = 0;
    public int recordedChannels = 0;
    public String[] leadNames = null;
    public boolean filtered = false;

    /**
     * The rates come from the lookup methods and the two sizes from bufferSizesFor. protocol and
     * flags are copied raw from data[4] and data[5].
     */
    public int samplingRate = 0;
    public int paperSpeed = 0;
    public int dataRate = 0;
    public int packetSize = 0;
    public int headerSize = 0;
    public int protocol = 0;
    public int flags = 0;

    /**
     * Channel switches are set per mode by setChannels and setExtraChannels, and protocols 0 and 2
     * may then override them.
     */
    public boolean ch1Enabled = false;
    public boolean ch2Enabled = false;
    public boolean ch3Enabled = false;
    public boolean configured = false;
    public boolean autoGain = false;
    public boolean secondaryEnabled = false;
    public boolean ch4Enabled = false;
    public boolean ch5Enabled = false;
    public boolean ch6Enabled = false;
    public boolean resetFlag = false;
    public boolean disabled = false;
    /**
     * True only after applyConfig reaches its end; every early return leaves it false.
     */
    public boolean valid = false;

    /**
     * Clears the fields that mode, rate, buffer and protocol decoding will rewrite.
     * recordedChannels, leadNames, filtered, paperSpeed, protocol, flags and disabled are not
     * touched, so after a failed call they may still hold values from an earlier call.
     */
    private void reset() {
        type = 0;
        channelCount = 0;
        samplingRate = 0;
        dataRate = 0;
        packetSize = 0;
        headerSize = 0;
        ch1Enabled = false;
        ch2Enabled = false;
        ch3Enabled = false;
        configured = false;
        autoGain = false;
        secondaryEnabled = false;
        ch4Enabled = false;
        ch5Enabled = false;
        resetFlag = false;
        ch6Enabled = false;
        valid = false;
    }

    /**
     * data needs at least six entries for a call to succeed. An unknown mode returns before
     * data[1] is read, and a bad sampling rate returns before data[2] is read. Example: {2, 4, 1,
     * 0x12, 1, 0} gives mode 2 with 12 leads and 8 names, 500 samples per second, and a data rate
     * of 250. It also gives header 32 and packet 256, and paper speed 25 because mode 2 enables
     * the secondary flag. Protocol 1 leaves the channel flags alone.
     */
    public final boolean applyConfig(short[] data) {

        // Must run first, because the mode helpers set only the fields they own and reset gives
        // the rest a known zero.
        reset();

        boolean modeKnown = false;
        // The short is compared as an int against the byte constants, so negative values and
        // values above 10 reach the not-known path.
        switch (data[0]) {

            case MODE_ECG_1: {

                configureLeads(1, 1, new String[]{"Ecg"});
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, false, false);
                modeKnown = true;
                break;
            }

            case MODE_LEADS_3: {

                configureLeads(3, 3, new String[]{"I", "II", "V5"});
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, false, false);
                modeKnown = true;
                break;
            }

            case MODE_LEADS_12: {

                configureLeads(12, 8, new String[]{"I", "II", "V1", "V2", "V3",
                        "V4", "V5", "V6"});
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, false, false);
                modeKnown = true;
                break;
            }

            // Modes 3, 5 and 6 are identical single-lead setups. They use only the third channel
            // and turn the secondary flag off, which later forces paperSpeed to 0.
            case MODE_ECG_4: {

                configureLeads(1, 1, new String[]{"ECG"});
                setChannels(false, false, true);
                setSecondaryEnabled(false);
                setExtraChannels(false, false, false);
                modeKnown = true;
                break;
            }

            // Modes 4, 7, 8 and 9 also enable ch5 and ch6, and modes 4, 7 and 8 mark their leads
            // as filtered.
            case MODE_LEADS_8: {

                configureLeads(8, 4, new String[]{"I", "II", "V1", "V5"}, true);
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, true, true);
                modeKnown = true;
                break;
            }

            case MODE_ECG_6: {

                configureLeads(1, 1, new String[]{"ECG"});
                setChannels(false, false, true);
                setSecondaryEnabled(false);
                setExtraChannels(false, false, false);
                modeKnown = true;
                break;
            }

            case MODE_ECG_7: {

                configureLeads(1, 1, new String[]{"ECG"});
                setChannels(false, false, true);
                setSecondaryEnabled(false);
                setExtraChannels(false, false, false);
                modeKnown = true;
                break;
            }

            case MODE_LEADS_2: {

                configureLeads(3, 2, new String[]{"I", "II"}, true);
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, true, true);
                modeKnown = true;
                break;
            }

            case MODE_LEADS_8B: {

                configureLeads(8, 4, new String[]{"I", "II", "V1", "V5"}, true);
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, true, true);
                modeKnown = true;
                break;
            }

            case MODE_LEADS_12B: {

                configureLeads(12, 8, new String[]{"I", "II", "V1", "V2", "V3",
                        "V4", "V5", "V6"});
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, true, true);
                modeKnown = true;
                break;
            }

            // Same as mode 0 except that the secondary flag is off, so paperSpeed is forced to 0.
            case MODE_ECG_10: {

                configureLeads(1, 1, new String[]{"ECG"});
                setChannels(true, true, false);
                setSecondaryEnabled(false);
                setExtraChannels(true, false, false);
                modeKnown = true;
                break;
            }
        }

        if (!modeKnown) {
            valid = false;
            return false;
        }

        // Set only after the mode is known. If a rate check fails later, type (and possibly
        // samplingRate) keep this call's values while valid is false.
        type = data[0];

        // A zero from a lookup marks an unsupported code. dataRateFor below knows only codes 0 to
        // 3.
        int sr = sampleRateFor(data[1]);
        if (sr == 0) {
            valid = false;
            return false;
        }
        samplingRate = sr;

        int dr = dataRateFor(data[2]);
        if (dr == 0) {
            valid = false;
            return false;
        }
        dataRate = dr;

        // Low nibble selects the buffer sizes, bit 4 the paper speed
        int packetConf = data[3] & 15;
        // Returns {headerSize, packetSize}. For nibbles other than 0 to 3 and 15 it returns null,
        // and both sizes stay at the zero set by reset without failing the call.
        int[] bufferSizes = bufferSizesFor(packetConf);

        if (bufferSizes != null) {
            packetSize = bufferSizes[1];
            headerSize = bufferSizes[0];
        }

        // Reads the mode's secondary flag before the protocol switch below can change it. Since >>
        // binds tighter than &, this takes bit 4 of data[3], so 0x10 gives code 1 and a speed of
        // 25.
        if (secondaryEnabled) {
            int psCode = data[3] >> 4 & 1;
            paperSpeed = paperSpeedFor(psCode);
        } else {
            paperSpeed = 0;
        }

        protocol = data[4];
        // Protocols 0 and 2 collapse the layout to one channel: 0 keeps the secondary flag on and
        // 2 turns it off. recordedChannels, leadNames and ch6Enabled keep the mode's values in
        // both cases.
        switch (protocol) {

            case PROTOCOL_0: {

                channelCount = 1;
                configured = true;
                autoGain = false;
                secondaryEnabled = true;
                ch1Enabled = true;
                ch2Enabled = true;
                ch3Enabled = false;
                ch4Enabled = true;
                ch5Enabled = false;
                break;
            }

            case PROTOCOL_2: {

                channelCount = 1;
                configured = true;
                autoGain = false;
                secondaryEnabled = false;
                ch1Enabled = false;
                ch2Enabled = false;
                ch3Enabled = true;
                ch4Enabled = false;
                ch5Enabled = false;
                break;
            }
        }

        flags = data[5];
        valid = true;
        return true;
    }

    /**
     * Applies the same per-mode settings as the switch in applyConfig, without touching type,
     * valid or the rate and buffer fields. For codes outside 0 to 10 it returns false and changes
     * nothing.
     */
    private boolean configureMode(int mode) {
        switch (mode) {
            case 0: {
                configureLeads(1, 1, new String[]{"Ecg"});
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, false, false);
                return true;
            }
            case 1: {
                configureLeads(3, 3, new String[]{"I", "II", "V5"});
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, false, false);
                return true;
            }
            case 2: {
                configureLeads(12, 8, new String[]{"I", "II", "V1", "V2", "V3", "V4", "V5", "V6"});
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, false, false);
                return true;
            }
            case 3: {
                configureLeads(1, 1, new String[]{"ECG"});
                setChannels(false, false, true);
                setSecondaryEnabled(false);
                setExtraChannels(false, false, false);
                return true;
            }
            case 4: {
                configureLeads(8, 4, new String[]{"I", "II", "V1", "V5"}, true);
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, true, true);
                return true;
            }
            case 5: {
                configureLeads(1, 1, new String[]{"ECG"});
                setChannels(false, false, true);
                setSecondaryEnabled(false);
                setExtraChannels(false, false, false);
                return true;
            }
            case 6: {
                configureLeads(1, 1, new String[]{"ECG"});
                setChannels(false, false, true);
                setSecondaryEnabled(false);
                setExtraChannels(false, false, false);
                return true;
            }
            case 7: {
                configureLeads(3, 2, new String[]{"I", "II"}, true);
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, true, true);
                return true;
            }
            case 8: {
                configureLeads(8, 4, new String[]{"I", "II", "V1", "V5"}, true);
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, true, true);
                return true;
            }
            case 9: {
                configureLeads(12, 8, new String[]{"I", "II", "V1", "V2", "V3", "V4", "V5", "V6"});
                setChannels(true, true, false);
                setSecondaryEnabled(true);
                setExtraChannels(true, true, true);
                return true;
            }
            case 10: {
                configureLeads(1, 1, new String[]{"ECG"});
                setChannels(true, true, false);
                setSecondaryEnabled(false);
                setExtraChannels(true, false, false);
                return true;
            }
            default:
                return false;
        }
    }

    private void configureLeads(int channelCount, int recordedChannels, String[] leadNames) {
        configureLeads(channelCount, recordedChannels, leadNames, false);
    }

    /**
     * Also marks the configuration as configured. The array reference is stored as given, so later
     * writes to that array show through leadNames.
     */
    private void configureLeads(int channelCount, int recordedChannels, String[] leadNames, boolean filtered) {
        this.configured = true;
        this.channelCount = channelCount;
        this.recordedChannels = recordedChannels;
        this.leadNames = leadNames;
        this.filtered = filtered;
    }

    private void setChannels(boolean ch1, boolean ch2, boolean ch3) {
        this.ch1Enabled = ch1;
        this.ch2Enabled = ch2;
        this.ch3Enabled = ch3;
    }

    /**
     * Always clears autoGain, so every mode applied here leaves auto gain off.
     */
    private void setSecondaryEnabled(boolean secondaryEnabled) {
        this.autoGain = false;
        this.secondaryEnabled = secondaryEnabled;
    }

    /**
     * Always clears resetFlag along with setting the three extra channel switches.
     */
    private void setExtraChannels(boolean ch4, boolean ch5, boolean ch6) {
        this.ch4Enabled = ch4;
        this.ch5Enabled = ch5;
        this.resetFlag = false;
        this.ch6Enabled = ch6;
    }

    /**
     * Codes 0 to 5 give 100, 128, 200, 256, 500 and 512, and code 127 gives 127. Anything else
     * yields 0, which applyConfig treats as failure.
     */
    private static int sampleRateFor(int data) {
        int result = 0;
        switch (data) {
            case RATE_0: {
                result = 100;
                break;
            }
            case RATE_1: {
                result = 128;
                break;
            }
            case RATE_2: {
                result = 200;
                break;
            }
            case RATE_3: {
                result = 256;
                break;
            }
            case RATE_4: {
                result = 500;
                break;
            }
            case RATE_5: {
                result = 512;
                break;
            }
            case UNKNOWN_LIMIT: {
                result = 127;
            }
        }
        return result;
    }

    /**
     * Codes 0 to 3 give 200, 250, 400 and 500. Anything else yields 0 and fails applyConfig.
     */
    private static int dataRateFor(int data) {
        int result = 0;
        switch (data) {
            case RATE_0: {
                result = 200;
                break;
            }
            case RATE_1: {
                result = 250;
                break;
            }
            case RATE_2: {
                result = 400;
                break;
            }
            case RATE_3: {
                result = 500;
            }
        }
        return result;
    }

    /**
     * Pairs are {header, packet}: code 3 gives 1024 and 2048, code 15 gives a zero pair, and
     * unknown codes give null.
     */
    private static int[] bufferSizesFor(int data) {
        int[] result = null;
        switch (data) {
            case BUFFER_0: {
                result = new int[]{8, 256};
                break;
            }
            case BUFFER_1: {
                result = new int[]{16, 256};
                break;
            }
            case BUFFER_2: {
                result = new int[]{32, 256};
                break;
            }
            case BUFFER_3: {
                result = new int[]{1024, 2048};
                break;
            }
            case BUFFER_NONE: {
                result = new int[2];
            }
        }
        return result;
    }

    /**
     * Codes other than 0 or 1 yield 0, but applyConfig passes only a single masked bit.
     */
    private static int paperSpeedFor(int data) {
        int result = 0;
        switch (data) {
            case PAPER_SPEED_0: {
                result = 50;
                break;
            }
            case PAPER_SPEED_1: {
                result = 25;
            }
        }
        return result;
    }
}
