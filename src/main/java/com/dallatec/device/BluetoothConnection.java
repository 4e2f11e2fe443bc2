/*
 * Runs a request-and-answer session with an ECG device over a Bluetooth link. BluetoothConnector
 * reports link events and incoming bytes here. onData cuts the bytes into packets with the
 * splitter, and the decoder turns each packet into values. handlePacket routes the values by
 * packet type to the data listener, then calls onPacket so that a sendCommand blocked on that type
 * is released. Link events reset the splitter and the streaming flag and are passed on to the
 * session listener, and requests block their caller.
 */
package com.dallatec.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.calnenex.bluetooth.BluetoothConnector;
import com.calnenex.bluetooth.BluetoothEventListener;
import com.calnenex.bluetooth.BluetoothTransport;
import com.dallatec.protocol.BluetoothCommandBase;
import com.dallatec.protocol.data.EcgDataListener;
import com.dallatec.protocol.data.SessionListener;
import com.velraria.ecg.parser.DecoderListener;
import com.velraria.ecg.parser.EcgEventSink;
import com.velraria.ecg.parser.PacketDecoder;
import com.velraria.ecg.parser.PacketEncoder;
import com.velraria.ecg.parser.PacketSplitter;

/**
 * The session with a Bluetooth ECG device over the link that connectionManager holds. Bytes from
 * the link are cut into packets by their length byte, decoded by PacketDecoder and handed to the
 * data listener. Each request sends a packet of its type and blocks until the device answers with
 * a packet of the same type, so requests must not run on the thread that reads the link.
 */
public final class BluetoothConnection extends BluetoothCommandBase implements BluetoothEventListener, DecoderListener {
	// 波形包
	static final int TYPE_WAVE_1 = 0;
	static final int TYPE_WAVE_3 = 1;
	static final int TYPE_WAVE_8 = 2;
	static final int TYPE_WAVE_100 = 8;
	static final int TYPE_WAVE_8B = 15;
	// 状态包，按通道分发
	static final int TYPE_STATUS = 3;
	static final int TYPE_STATUS_SAMPLE = 4;
	static final int TYPE_STATUS_SAMPLE_LEADS = 6;
	// 请求与应答
	static final int TYPE_CONFIG = 7;
	/**
	 * A request of one of these types waits for a packet of the same type, so the device must
	 * answer with the code it was asked with.
	 */
	static final int TYPE_VERSION = 18;
	static final int TYPE_DEVICE_INFO = 24;
	static final int TYPE_FILTER = 29;

	/**
	 * Created with this object as its event listener; write reaches the device through its
	 * transport.
	 */
	public BluetoothConnector connectionManager;
	/**
	 * The device of the ready link; null while none is ready.
	 */
	public BluetoothDevice bluetoothDevice;
	public SessionListener sessionListener;
	public EcgEventSink eventSink;
	private EcgDataListener dataListener;
	/**
	 * Its listener is this object, set in the constructor, so decoding can call onStatus.
	 */
	private final PacketDecoder decoder = new PacketDecoder();
	/**
	 * Not final: a fresh one is made on each ready report, so bytes left from an earlier link are
	 * not joined to the new link's bytes.
	 */
	private PacketSplitter splitter = new PacketSplitter();
	/**
	 * Wall-clock time of the last ready report; getDurationMs measures from it.
	 */
	private long readyTime = 0L;
	private boolean streaming = false;
	/**
	 * Bit set changed by setValueAt and read by getValueAt; nothing here sends it to the device.
	 */
	private int options = 0;

	public BluetoothConnection(Context context) {
		connectionManager = new BluetoothConnector(context, this);
		decoder.listener = this;
	}

	public void setDataListener(EcgDataListener listener) {
		dataListener = listener;
	}

	/**
	 * Ready means a link is up and it has reported itself ready since the last retry cleared
	 * bluetoothDevice.
	 */
	public boolean isConnected() {
		return bluetoothDevice != null && connectionManager.isConnected();
	}

	/**
	 * True once a waveform packet has come over the ready link.
	 */
	public boolean isStreaming() {
		return streaming && isConnected();
	}

	public void disconnect() {
		connectionManager.close();
		bluetoothDevice = null;
		// Clearing the device makes isConnected false at once, whatever the connector reports
		// after close.
		streaming = false;
	}

	public String getDeviceName() {
		// Read once into a local, so a link dropping between the check and the call cannot hand
		// getName a null device.
		final BluetoothDevice device = bluetoothDevice;
		return device == null ? "" : device.getName();
	}

	/**
	 * Milliseconds since the link became ready, or 0 without a ready link.
	 */
	public long getDurationMs() {
		return isConnected() ? System.currentTimeMillis() - readyTime : 0L;
	}

	public void setValueAt(int mask, boolean enabled) {
		// Example: options 0b0101 with mask 0b0010 enabled gives 0b0111; disabling mask 0b0100
		// then gives 0b0011.
		options = enabled ? options | mask : options & ~mask;
	}

	/**
	 * 1 when every bit of mask is set, else 0.
	 */
	public float getValueAt(int mask) {
		// With several bits in mask, 1 comes only when all are set: options 0b0011 with mask
		// 0b0110 gives 0.
		return (options & mask) == mask ? 1.0F : 0.0F;
	}

	public boolean requestVersion() {
		// The listener's onVersion has already run when this returns true, because handlePacket
		// calls it before onPacket.
		return request(TYPE_VERSION, new byte[0]);
	}

	public boolean requestDeviceInfo() {
		return request(TYPE_DEVICE_INFO, new byte[0]);
	}

	public boolean requestDeviceConfig() {
		return request(TYPE_CONFIG, new byte[0]);
	}

	public boolean requestFilterState() {
		return request(TYPE_FILTER, new byte[0]);
	}

	public boolean enableFilter() {
		return request(TYPE_FILTER, new byte[]{1});
	}

	public boolean disableFilter() {
		return request(TYPE_FILTER, new byte[]{0});
	}

	private boolean request(int type, byte[] payload) {
		// The type serves as the command byte, the awaited reply type and the packet type. False
		// means no link, no answer within defaultSendOption milliseconds, or an interrupt.
		return sendCommand((byte) type, (byte) type, PacketEncoder.encode((byte) type, payload), defaultSendOption);
	}

	@Override
	protected boolean write(byte[] packet) {
		final BluetoothTransport link = connectionManager.transport;
		if (link == null || !link.isConnected()) {
			return false;
		}
		// True only means the bytes went to the transport; delivery to the device is not confirmed
		// here.
		link.write(packet);
		return true;
	}

	/**
	 * Bytes may split or join packets; a packet is handled once all its bytes are in.
	 */
	@Override
	public void onData(byte[] bytes, int number) {
		// The splitter keeps partial bytes between calls, so a packet split over two reads comes
		// out whole on the second.
		for (byte[] packet : splitter.split(bytes, number)) {
			handlePacket(packet);
		}
	}

	/**
	 * The listener hears of the packet before a request waiting for it returns.
	 */
	private void handlePacket(byte[] packet) {
		// Byte 1 holds the packet type, which is used both for routing and for releasing a waiting
		// request.
		final int type = packet[1];
		final short[] values = decoder.decode(packet, 0);
		// A packet the decoder rejects is dropped and releases no waiting request.
		if (values == null) {
			return;
		}
		final EcgDataListener listener = dataListener;
		if (listener != null) {
			switch (type) {
			case TYPE_WAVE_1:
			case TYPE_WAVE_3:
			case TYPE_WAVE_8:
			case TYPE_WAVE_100:
			case TYPE_WAVE_8B:
				// Stays true until the link drops, a new link is ready or disconnect runs.
				streaming = true;
				listener.onEcgData(values);
				break;
			case TYPE_STATUS:
			case TYPE_STATUS_SAMPLE:
			case TYPE_STATUS_SAMPLE_LEADS:
				listener.onChannelData(type, values);
				break;
			case TYPE_CONFIG:
				listener.onDeviceInfo(values);
				break;
			case TYPE_VERSION: {
				// One character per byte
				final StringBuilder version = new StringBuilder();
				for (short value : values) {
					version.append((char) value);
				}
				listener.onVersion(version.toString());
				break;
			}
			case TYPE_DEVICE_INFO:
				listener.onChannelMode(values[0]);
				break;
			case TYPE_FILTER:
				listener.onFilterState(values[0] != 0);
				break;
			default:
				break;
			}
		}
		// Runs even without a data listener, so waiting requests are still released.
		onPacket(type);
	}

	/**
	 * Lead-off state of each waveform packet.
	 */
	@Override
	public void onStatus(boolean signalLost) {
		final EcgDataListener listener = dataListener;
		if (listener != null) {
			listener.onSignalLost(signalLost);
		}
	}

	@Override
	public void onConnected() {
	}

	/**
	 * The link is ready; BluetoothConnector relays this as the link's ready report.
	 */
	@Override
	public void onDeviceFound(BluetoothDevice device) {
		// A new splitter drops any partial packet from before, and streaming waits for the first
		// waveform packet of this link.
		splitter = new PacketSplitter();
		streaming = false;
		readyTime = System.currentTimeMillis();
		bluetoothDevice = device;
		if (sessionListener != null) {
			sessionListener.onReady();
		}
	}

	@Override
	public void onReady() {
	}

	@Override
	public void onError(BluetoothEventListener.ErrorCode code) {
		// Every error code is reported as the same failure; the code is not passed on.
		if (sessionListener != null) {
			sessionListener.onFailure();
		}
	}

	/**
	 * The device dropped the link; the session hears of it as a timeout, which starts a retry.
	 */
	@Override
	public void onDisconnected() {
		// Clearing the device makes isConnected false even while the connector still reports a
		// link.
		bluetoothDevice = null;
		streaming = false;
		if (sessionListener != null) {
			sessionListener.onTimeout();
		}
	}
}
