/*
 * Process-wide table of numbered settings. Each Setting is created on first request, so a lookup
 * never returns null and every caller asking for the same number shares one object, changes
 * included.
 */
package com.calnenex.heartrate;

import java.util.HashMap;

/**
 * The device's settings by number, as the trend analysis reads them. Setting 23 is the sample rate
 * code (4 is 500 Hz). One instance per process.
 */
public final class DeviceSettings {
    // Seconds a single-file record covers.
    public static short defaultDuration = 60;

    private static DeviceSettings instance;

    private final HashMap<Integer, Setting> settings = new HashMap<Integer, Setting>();

    public static final class Setting {
        /**
         * A number never set reads 0.
         */
        public float value;
    }

    private DeviceSettings() {
        // Seeds setting 23 so the trend analysis finds a rate code before any device setting
        // arrives.
        getSetting(23).value = 4;
    }

    public static synchronized DeviceSettings getInstance() {
        if (instance == null) {
            instance = new DeviceSettings();
        }
        return instance;
    }

    /**
     * synchronized so that two threads asking for a new number get the same Setting.
     */
    public synchronized Setting getSetting(int id) {
        Setting setting = settings.get(id);
        if (setting == null) {
            setting = new Setting();
            settings.put(id, setting);
        }
        return setting;
    }
}
