package com.calnenex.ecg.device;

import com.ecgsdk.core.BaseDevice;

/**
 * A device that can also be told to connect to a given MAC.
 */
public abstract class DeviceHandler extends BaseDevice {

    public abstract void connect(String mac);
}
