/*
 * Feeds six-value configuration records to EcgConfig.applyConfig and checks the fields it derives
 * from them. In order, the values are mode, sampling-rate code, data-rate code, buffer byte,
 * protocol and flags. applyConfig returns whether it accepted the record and sets valid to match,
 * and the protocol-2 test shows that the order in which it applies steps affects the result.
 * Records with an unknown mode, rate code or data-rate code are rejected.
 */
package com.velraria.ecg.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EcgConfigTest {

    @Test
    public void threeLeadRecordIsApplied() {
        EcgConfig config = new EcgConfig();
        // Mode 1 (3 leads), rate code 4, data rate code 1, buffers 0x12, protocol 1, flags 7.
        assertTrue(config.applyConfig(new short[]{1, 4, 1, 0x12, 1, 7}));
        assertTrue(config.valid);
        assertEquals(1, config.type);
        assertEquals(3, config.channelCount);
        assertArrayEquals(new String[]{"I", "II", "V5"}, config.leadNames);
        assertEquals(500, config.samplingRate);
        assertEquals(250, config.dataRate);
        assertEquals(32, config.headerSize);
        assertEquals(256, config.packetSize);
        assertEquals(25, config.paperSpeed);
        assertEquals(7, config.flags);
        // Flags value 7 enables channels 1, 2 and 4 but not channel 3.
        assertTrue(config.ch1Enabled && config.ch2Enabled && !config.ch3Enabled && config.ch4Enabled);
    }

    @Test
    public void protocolTwoOverridesChannelsButNotLeadsOrPaperSpeed() {
        EcgConfig config = new EcgConfig();
        // Under protocol 2, rate code 127 is taken as the sampling rate itself, as the check for
        // 127 below shows.
        assertTrue(config.applyConfig(new short[]{2, 127, 3, 0x03, 2, 0}));
        assertEquals(1, config.channelCount);
        // Mode 2 still sets eight recorded channels and eight lead names, even though protocol 2
        // brings channelCount down to 1.
        assertEquals(8, config.recordedChannels);
        assertEquals(8, config.leadNames.length);
        assertTrue(!config.ch1Enabled && config.ch3Enabled && !config.secondaryEnabled);
        assertEquals(127, config.samplingRate);
        assertEquals(500, config.dataRate);
        assertEquals(2048, config.packetSize);
        // The mode enabled the paper speed before protocol 2 turned secondaryEnabled off.
        assertEquals(50, config.paperSpeed);
    }

    @Test
    public void unknownModeOrRateCodeIsRejected() {
        EcgConfig config = new EcgConfig();
        // The all-zero record is accepted, so valid is true before the rejected records that
        // follow.
        assertTrue(config.applyConfig(new short[]{0, 0, 0, 0, 0, 0}));
        // An unknown mode stops before data[1] is read.
        assertFalse(config.applyConfig(new short[]{11}));
        assertFalse(config.valid);
        // Rate code 6 is rejected, and so is data-rate code 4 in the next record.
        assertFalse(config.applyConfig(new short[]{1, 6, 1, 0, 1, 0}));
        assertFalse(config.applyConfig(new short[]{1, 0, 4, 0, 1, 0}));
        assertFalse(config.valid);
        // Rejected records leave valid false but do not reset samplingRate, which still reads 100
        // here.
        assertEquals(100, config.samplingRate);
    }
}
