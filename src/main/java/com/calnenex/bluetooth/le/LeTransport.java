/*
 * Drives one GATT connection through a fixed chain of callbacks: connectGatt, then service
 * discovery once connected, then notifications turned on for TX, and only then ready marks the
 * link connected. The callbacks arrive on a Bluetooth stack thread while connect, write and
 * disconnect run on the caller's, so state and closed are volatile. Every reporting callback
 * checks closed first. disconnect both disconnects and closes the gatt, and closed is never
 * cleared, so an instance reports nothing after its first disconnect.
 */
package com.calnenex.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.calnenex.bluetooth.BluetoothEventListener;
import com.calnenex.bluetooth.BluetoothTransport;

import java.util.UUID;

/**
 * Low-energy link over the UART service: the device notifies on its TX characteristic and takes
 * writes on RX. The listener hears onDeviceFound once notifications are on, onData for each
 * notification, onError when the link or the service is missing and onDisconnected when the
 * device drops a ready link. Nothing is reported after disconnect.
 */
public final class LeTransport implements BluetoothTransport {
    private static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The TX descriptor that is written with ENABLE_NOTIFICATION_VALUE so the device starts
     * sending notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Kept only for the connectGatt call.
     */
    private final Context context;
    private final BluetoothEventListener listener;
    private final BluetoothAdapter adapter;
    private BluetoothDevice device;
    /**
     * Null before connect and after disconnect. The callbacks use their own gatt parameter, not
     * this field.
     */
    private BluetoothGatt gatt;
    /**
     * Set by onServicesDiscovered. It is non-null whenever state is CONNECTED, because ready is
     * reached only after the check on it.
     */
    private BluetoothGattCharacteristic rx;
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    private volatile boolean closed = false;

    public LeTransport(Context context, BluetoothEventListener listener) {
        this.context = context;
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
        // Without an adapter no connection is attempted and state stays DISCONNECTED.
        if (this.adapter == null) {
            this.listener.onError(BluetoothEventListener.ErrorCode.BT_ERROR_NEED_FEATURE_BLUETOOTH_LE);
            return;
        }
        this.device = this.adapter.getRemoteDevice(address);
        this.state = BluetoothProfile.STATE_CONNECTING;
        // autoConnect false makes a direct connection attempt. Every result comes back through
        // callback.
        this.gatt = this.device.connectGatt(this.context, false, this.callback);
    }

    /**
     * Built with the instance, so every connectGatt on this instance shares one callback object.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // After disconnect every state change is ignored, including the DISCONNECTED that
            // gatt.disconnect itself may cause.
            if (LeTransport.this.closed) {
                return;
            }
            // The link itself is up, but state stays CONNECTING until notifications are on.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop before the link was ready counts as a failed connect.
                final boolean wasReady = isConnected();
                // wasReady must be read before this call, which sets state to DISCONNECTED. For
                // example, a drop during service discovery finds state CONNECTING and gives
                // onError; a drop after onDeviceFound gives onDisconnected.
                disconnect();
                if (wasReady) {
                    LeTransport.this.listener.onDisconnected();
                } else {
                    LeTransport.this.listener.onError(BluetoothEventListener.ErrorCode.BT_ERROR_NO_MESSAGE);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (LeTransport.this.closed) {
                return;
            }
            // Either a missing service or a missing characteristic leaves tx or rx null, and both
            // cases end in the same error.
            final BluetoothGattService service = gatt.getService(UART_SERVICE);
            final BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(UART_TX);
            LeTransport.this.rx = service == null ? null : service.getCharacteristic(UART_RX);
            // The link is closed before the error is reported, so the listener finds isConnected
            // false.
            if (tx == null || LeTransport.this.rx == null) {
                disconnect();
                LeTransport.this.listener.onError(BluetoothEventListener.ErrorCode.BT_ERROR_DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }
            // This turns on delivery to this side only; the device itself is told by the
            // descriptor write below.
            gatt.setCharacteristicNotification(tx, true);
            final BluetoothGattDescriptor descriptor = tx.getDescriptor(CLIENT_CONFIG);
            // Without the configuration descriptor there is nothing to write, so the link counts
            // as ready at once.
            if (descriptor == null) {
                ready();
                return;
            }
            // The link is ready once the device has taken the notification setting.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The write is asynchronous, and its completion arrives in onDescriptorWrite.
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The guard in ready keeps a repeated descriptor write from reporting onDeviceFound
            // twice.
            ready();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The count passed on is the whole value length; a null value is skipped.
            final byte[] value = characteristic.getValue();
            if (!LeTransport.this.closed && value != null) {
                LeTransport.this.listener.onData(value, value.length);
            }
        }
    };

    private void ready() {
        // This guard lets onDeviceFound fire at most once per connection, and never after
        // disconnect.
        if (this.closed || isConnected()) {
            return;
        }
        // state changes before the listener is called, so a write made inside onDeviceFound passes
        // the isConnected check.
        this.state = BluetoothProfile.STATE_CONNECTED;
        this.listener.onDeviceFound(this.device);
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

    @Override
    public void write(byte[] bytes) {
        // Outside CONNECTED the bytes are dropped; inside it, rx and gatt are both set.
        if (!isConnected()) {
            return;
        }
        this.rx.setValue(bytes);
        // Returns before the device has the bytes, and no completion is passed to the listener.
        this.gatt.writeCharacteristic(this.rx);
    }

    @Override
    public void disconnect() {
        // closed comes first, so callbacks triggered by the disconnect below stay silent. Clearing
        // gatt makes a second disconnect skip the gatt calls.
        this.closed = true;
        this.state = BluetoothProfile.STATE_DISCONNECTED;
        if (this.gatt != null) {
            this.gatt.disconnect();
            this.gatt.close();
            this.gatt = null;
        }
    }
}
