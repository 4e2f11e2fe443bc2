/*
 * A static helper turning the current channel layout into the type code TypeInfoMapper assigns it.
 */
package com.dallatec.chart;

import com.dallatec.browser.ChannelModes;

/**
 * The record type an ECG frame is kept under, from the channel layout.
 */
public final class LeadTypes {

    /**
     * TypeInfoMapper's type code of the layout; -1, no ECG type, while no layout is set.
     */
    public static byte fromMode(ChannelModes.EcgChannel mode) {
        return mode == null ? -1 : TypeInfoMapper.toTypeCode(mode);
    }
}
