/*
 * Version name and build tag constants for the Bluetooth library.
 */
package com.calnenex.bluetooth;

public final class BuildInfo {
    public static final String VERSION_NAME = "1.2";

    public static final String BUILD_TAG = "DUAL 20170331T1346";
}
