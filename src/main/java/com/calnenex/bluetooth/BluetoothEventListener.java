package com.calnenex.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothEventListener {
    /**
     * BluetoothConnector sends BT_ERROR_DEVICE_UNKNOWN_TYPE when a device type has no matching
     * transport.
     */
    enum ErrorCode {
        BT_ERROR_NO_MESSAGE, BT_ERROR_BLUETOOTH_OFF, BT_ERROR_NEED_FEATURE_BLUETOOTH_LE, BT_ERROR_NEED_FEATURE_BLUETOOTH, BT_ERROR_DEVICE_DOES_NOT_SUPPORT_UART, BT_ERROR_DEVICE_UNKNOWN_TYPE
    }


    void onData(byte[] bytes, int number);

    /**
     * Called when a connection with a remote device was established.
     */
    void onConnected();

    /**
     * Called when a connection with a remote device was terminated.
     */
    void onDisconnected();

    /**
     * RetryController treats this call as a completed connection.
     */
    void onDeviceFound(BluetoothDevice bluetoothDevice);

    /**
     * Called when the connection is ready.
     */
    void onReady();


    /**
     * Called when an error occurs.
     */
    void onError(ErrorCode code);
}
