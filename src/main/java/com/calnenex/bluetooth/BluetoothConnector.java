/*
 * Picks a Bluetooth transport by device type, connects it to an address and passes every transport
 * event on to the listener given at construction. Each transport is built with this connector as
 * its own listener, so its callbacks run through the onX methods here before reaching the outer
 * listener. Only one transport is held at a time. close disconnects it and drops it. While none is
 * held, writes are dropped and isConnected reports false.
 */
package com.calnenex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.calnenex.bluetooth.classic.ClassicTransport;
import com.calnenex.bluetooth.le.LeTransport;

/**
 * 封装实际连接操作
 */
public final class BluetoothConnector implements BluetoothEventListener {
    /**
     * Application context, passed to every transport created here.
     */
    public Context appContext;
    /**
     * Receives every relayed event and the unknown-type error; it is called without a null check,
     * so it must be non-null.
     */
    public BluetoothEventListener listener;
    /**
     * The one active transport; null before any connect, after close and after an unknown device
     * type.
     */
    public BluetoothTransport transport;

    public BluetoothConnector(Context context, BluetoothEventListener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Closing first means a second call with another address disconnects the old link before the
     * new transport is made. For a dual-mode device a ClassicTransport is created and connected,
     * the same as for a classic one.
     */
    private void openTransport(String address, int type) {
        close();

        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC: // 经典蓝牙
                this.transport = new ClassicTransport(this.appContext, this);
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:      // 低功耗蓝牙
                this.transport = new LeTransport(this.appContext, this);
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:    // 双模式蓝牙 用经典蓝牙代替
                this.transport = new ClassicTransport(this.appContext, this);
                break;

            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
            default:
                // For an unknown type, transport stays null, so nothing below connects.
                this.listener.onError(BluetoothEventListener.ErrorCode.BT_ERROR_DEVICE_UNKNOWN_TYPE); // 设备类型未知
                this.close();
                break;
        }

        if (this.transport != null){
            this.transport.connect(address);
        }
    }

    /**
     * Connects the transport already held to the address without replacing it; does nothing when
     * none is held.
     */
    private void sendCommand(String address) {
        if (this.transport != null){
            this.transport.connect(address);
        }
    }

    /**
     * Creates the transport for a device type with the same mapping as openTransport but does not
     * connect it; an unknown type reports the error and leaves the field null.
     */
    private void selectTransport(int type){
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC: // 经典蓝牙
                this.transport = new ClassicTransport(this.appContext, this);
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:      // 低功耗蓝牙
                this.transport = new LeTransport(this.appContext, this);
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:    // 双模式蓝牙 用经典蓝牙代替
                this.transport = new ClassicTransport(this.appContext, this);
                break;

            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
            default:
                this.listener.onError(BluetoothEventListener.ErrorCode.BT_ERROR_DEVICE_UNKNOWN_TYPE); // 设备类型未知
                this.close();
                break;
        }
    }

    /**
     * Disconnects and clears the field, so calling it again, or before any connect, does nothing.
     */
    public final void close() {
        if (this.transport != null) {
            this.transport.disconnect();
            this.transport = null;
        }
    }

    /**
     * Bytes are dropped without notice when no transport is held.
     */
    private void writeBytes(byte[] bytes) {
        if (this.transport != null) {
            this.transport.write(bytes);
        }
    }

    public final boolean isConnected() {
        if (this.transport == null) {
            return  false;
        }
        return this.transport.isConnected();
    }

    /**
     * Each transport callback lands here and is forwarded unchanged to the outer listener.
     */
    @Override

    public final void onData(byte[] bytes, int number) {
        this.listener.onData(bytes, number);
    }

    @Override
    public final void onConnected() {
        this.listener.onConnected();
    }

    @Override
    public final void onDisconnected() {
        this.listener.onDisconnected();
    }

    @Override
    public final void onDeviceFound(BluetoothDevice device) {
        this.listener.onDeviceFound(device);
    }

    @Override
    public final void onReady() {
        this.listener.onReady();
    }

    @Override
    public final void onError(BluetoothEventListener.ErrorCode code) {
        this.listener.onError(code);
    }


}
