/*
 * Link to one remote device: connect by address, write bytes, query state, disconnect.
 */
package com.calnenex.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothTransport {

    BluetoothDevice getDevice();

    boolean isConnected();

    int getState();

    void write(byte[] bytes);

    void connect(String address);

    void disconnect();
}
