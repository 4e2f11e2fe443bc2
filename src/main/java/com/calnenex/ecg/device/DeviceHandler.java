/*
 * Abstract EcgDevice whose subclasses must implement connecting by a MAC address string.
 */
package com.calnenex.ecg.device;

import com.dallatec.chart.EcgDevice;

public abstract class DeviceHandler extends EcgDevice {

    public abstract void connect(String mac);
}
