/*
 * Keeps one RFCOMM link to a device. connect starts a reader thread named after the address; that
 * thread opens the socket, reports the outcome, then loops over blocking reads and hands each
 * chunk to the listener. The volatile state and closed fields are shared between that thread and
 * the callers of write and disconnect. disconnect sets closed before anything else, so whichever
 * side notices the close afterwards stays silent. closed is set only by disconnect and never
 * cleared, so an instance reports nothing after its first disconnect.
 */
package com.calnenex.bluetooth.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.calnenex.bluetooth.BluetoothEventListener;
import com.calnenex.bluetooth.BluetoothTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Classic link: an RFCOMM socket to the device's serial port service, read on its own thread.
 * The listener hears onDeviceFound once the socket is up, onData for each read, onError when the
 * socket cannot connect and onDisconnected when the device drops it. Nothing is reported after
 * disconnect.
 */
public final class ClassicTransport implements BluetoothTransport {
    // 串口服务
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothEventListener listener;
    /**
     * Null when the system has no Bluetooth adapter; connect checks it before any other use.
     */
    private final BluetoothAdapter adapter;
    private BluetoothDevice device;
    /**
     * Written by the reader thread while it connects. A disconnect that runs before the socket
     * exists finds null here; the closed check after connect covers that case.
     */
    private BluetoothSocket socket;
    private OutputStream output;
    private Thread reader;
    /**
     * Volatile because the reader thread writes it while callers read it through isConnected,
     * getState and write; it always holds one of the BluetoothProfile STATE_ values.
     */
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    private volatile boolean closed = false;

    public ClassicTransport(Context context, BluetoothEventListener listener) {
        this.listener = listener;
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager.getAdapter();
    }

    /**
     * Connects to the device at this address. It returns at once; the outcome comes through the
     * listener.
     */
    @Override
    public void connect(String address) {
        // Without an adapter no thread is started and state stays DISCONNECTED.
        if (this.adapter == null) {
            this.listener.onError(BluetoothEventListener.ErrorCode.BT_ERROR_NEED_FEATURE_BLUETOOTH);
            return;
        }
        // getRemoteDevice throws on a malformed address; that reaches the caller before state
        // changes.
        this.device = this.adapter.getRemoteDevice(address);
        this.state = BluetoothProfile.STATE_CONNECTING;
        this.reader = new Thread(new Runnable() {
            @Override
            public void run() {
                ClassicTransport.this.run();
            }
        }, "ClassicTransport " + address);
        this.reader.start();
    }

    /**
     * Body of the reader thread. It connects, then reads until end of stream, an IOException or
     * disconnect, and reports only while closed is still false.
     */
    private void run() {
        InputStream input;
        try {
            // connect blocks this thread until the link is up or fails, which is why the work runs
            // off the caller's thread.
            this.socket = this.device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            this.socket.connect();
            input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();
        } catch (IOException e) {
            // A failure that follows a disconnect is the caller's own doing and is not reported.
            if (!this.closed) {
                this.state = BluetoothProfile.STATE_DISCONNECTED;
                this.listener.onError(BluetoothEventListener.ErrorCode.BT_ERROR_NO_MESSAGE);
            }
            return;
        }
        // The earlier disconnect may have run before the socket existed, so it is closed again
        // here; the listener hears nothing.
        if (this.closed) {
            // disconnect came while the socket was connecting
            disconnect();
            return;
        }
        // state becomes CONNECTED before onDeviceFound, and output is already set, so a write made
        // inside that callback goes through.
        this.state = BluetoothProfile.STATE_CONNECTED;
        this.listener.onDeviceFound(this.device);
        // One buffer is reused for every read, so a single onData carries at most 1024 bytes.
        byte[] buffer = new byte[1024];
        try {
            int count;
            while (!this.closed && (count = input.read(buffer)) >= 0) {
                // The copy is needed because the next read overwrites buffer. For example, a read
                // of 20 bytes gives a 20-byte array and a count of 20; a read of -1 ends the loop.
                this.listener.onData(Arrays.copyOf(buffer, count), count);
            }
        } catch (IOException e) {
            // 连接断开
        }
        // When closed is already true, the caller disconnected and is told nothing. Otherwise
        // disconnect runs first, so isConnected is false inside onDisconnected; the reader thread
        // does not interrupt itself there.
        if (!this.closed) {
            disconnect();
            this.listener.onDisconnected();
        }
    }

    @Override
    public BluetoothDevice getDevice() {
        return this.device;
    }

    @Override
    public boolean isConnected() {
        return this.state == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public int getState() {
        return this.state;
    }

    /**
     * A failed write is not reported here; the reading thread sees the broken link.
     */
    @Override
    public void write(byte[] bytes) {
        // Bytes written before the link is up or after it is closed are dropped without notice.
        if (!isConnected()) {
            return;
        }
        try {
            // Runs on the caller's thread and blocks there until the socket accepts the bytes.
            this.output.write(bytes);
            this.output.flush();
        } catch (IOException e) {
            // 写入失败
        }
    }

    @Override
    public void disconnect() {
        // closed is set before the socket is closed, so the IOException this causes in the reader
        // thread is treated as a requested close and not reported.
        this.closed = true;
        this.state = BluetoothProfile.STATE_DISCONNECTED;
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                // 已关闭
            }
        }
        // A read that the socket's close does not end stops here.
        if (this.reader != null && this.reader != Thread.currentThread()) {
            this.reader.interrupt();
        }
    }
}
