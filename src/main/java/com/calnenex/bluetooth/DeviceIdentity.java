package com.calnenex.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.Objects;

/**
 * 为设备加上身份认证,要求有唯一的 硬件地址/硬件类型
 */
public final class DeviceIdentity {
    public String address = null;
    public int deviceType = 0;

    /**
     * 如果硬件地址和硬件类型有效，且相同，表示指向同一个设备
     */
    @Override
    public final boolean equals(Object o) {
        // Only another DeviceIdentity can be equal
        if (!(o instanceof DeviceIdentity)) {
            return false;
        }

        // Is the other object valid for equality operations?
        DeviceIdentity otherIdentity = (DeviceIdentity) o;
        if (!otherIdentity.isValid()) {
            return false;
        }

        // Are we valid for equality operations?
        if (!this.isValid()) {
            return false;
        }

        return otherIdentity.address.equals(this.address) && (otherIdentity.deviceType == this.deviceType);
    }

    /**
     * Equal identities share address and type, so they hash alike.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(address, deviceType);
    }

    private boolean hasAddress() {
        // A null or empty address counts as missing.
        return !(address == null || address.equals(""));
    }

    private boolean hasType() {
        return deviceType != BluetoothDevice.DEVICE_TYPE_UNKNOWN;
    }

    /**
     * Both the address and the type must be present for equals to return true.
     */
    private boolean isValid() {
        /*
         * 硬件地址和硬件类型均有效
         */
        return hasAddress() && hasType();
    }
}
