/*
 * Groups the enums for channel layout and filter. The lead names are the single source of channel
 * counts, since widthOf is derived from them.
 */
package com.dallatec.browser;

/**
 * The channel layouts and filters an ECG is taken and shown with.
 */
public final class ChannelModes {

    /**
     * How many ECG channels a record holds.
     */
    public enum EcgChannel {
        ECG_1,
        ECG_3,
        ECG_8;

        /**
         * The names the views label each channel with, one per channel.
         */
        public static String[] getLeadNames(EcgChannel channel) {
            // Every layout other than ECG_1 and ECG_8, which here means ECG_3, gets the three
            // names I, II and III.
            switch (channel) {
                case ECG_1:
                    return new String[]{"ECG"};
                case ECG_8:
                    return new String[]{"I", "II", "V1", "V2", "V3", "V4", "V5", "V6"};
                default:
                    return new String[]{"I", "II", "III"};
            }
        }

        /**
         * The values in a frame of this layout, one per channel.
         */
        public static int widthOf(EcgChannel channel) {
            // Builds a new array on each call only to count it, which gives 1, 3 or 8.
            return getLeadNames(channel).length;
        }
    }

    /**
     * The filter setting of a channel. No caller names a constant yet.
     */
    public enum Filter {
    }
}
