/*
 * Shared serial settings: baud rate, channel count, a timeout in milliseconds, mode values 0 to 3
 * and command ids 1 to 7.
 */
package com.prirotix.usb;

public interface UsbConstants {
    /**
     * Serial line speed in bits per second.
     */
    public static final int BAUD_RATE = 115200;

    public static final int CHANNEL_COUNT = 3;

    public static final int TIMEOUT_MS = 5000;

    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;

    public static final int COMMAND_ID_1 = 1;

    public static final int COMMAND_ID_2 = 2;

    public static final int COMMAND_ID_3 = 3;

    public static final int COMMAND_ID_4 = 4;

    public static final int COMMAND_ID_5 = 5;

    public static final int COMMAND_ID_6 = 6;

    public static final int COMMAND_ID_7 = 7;
}
