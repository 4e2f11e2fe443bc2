/*
 * Only the device mode and ECG sample rate are copied; the returned object is the shared instance,
 * so its other fields keep their earlier values.
 */
package com.dallatec.chart;

import com.velraria.ecg.parser.EcgConfig;

/**
 * Puts the device's configuration record into the shared AppConfig.
 */
public final class DeviceInfoParser {

	/**
	 * Returns null, and leaves AppConfig as it was, when EcgConfig rejects the record.
	 */
	public static AppConfig parse(short[] config) {
		final EcgConfig ecgConfig = new EcgConfig();
		if (!ecgConfig.applyConfig(config)) {
			return null;
		}
		final AppConfig appConfig = AppConfig.getInstance();
		appConfig.mode = ecgConfig.type;
		appConfig.ecgSampleRate = ecgConfig.samplingRate;
		return appConfig;
	}
}
