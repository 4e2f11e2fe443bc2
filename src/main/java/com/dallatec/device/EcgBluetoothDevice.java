/*
 * Drives one Bluetooth ECG device. connect() stores the target address and type, then starts the
 * RetryController, whose listener builds a fresh transport on each attempt. Session callbacks feed
 * back into the controller: timeouts and failures retry, and readiness completes it. A successful
 * completion posts MSG_DEVICE_INFO to eventHandler, which starts a DeviceInfoTask thread. Parsed
 * data arrives through dataListener, which filters samples, updates shared fields such as
 * firmwareVersion, deviceReady and filterEnabled, and forwards results to bufferSink.
 */
package com.dallatec.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.dallatec.chart.AppConfig;
import com.dallatec.chart.DeviceInfoParser;
import com.dallatec.protocol.BluetoothCommandBase;
import com.velraria.ecg.parser.EcgConfig;
import com.velraria.ecg.parser.EcgEventSink;
import com.velraria.ecg.parser.PacketEncoder;
import com.dallatec.protocol.data.EcgDataListener;
import com.dallatec.protocol.data.EcgFilter;
import com.dallatec.protocol.data.SessionListener;
import com.calnenex.bluetooth.BluetoothConnector;
import com.calnenex.bluetooth.BluetoothEventListener;
import com.calnenex.bluetooth.DeviceIdentity;
import com.calnenex.bluetooth.RetryController;
import com.calnenex.bluetooth.classic.ClassicTransport;
import com.calnenex.bluetooth.le.LeTransport;
import com.calnenex.ecg.EcgSdk;
import com.calnenex.ecg.device.DeviceHandler;
import com.calnenex.engine.ChannelMixer;

import java.util.HashSet;

/**
 * Bluetooth心电设备
 */
@SuppressLint("HandlerLeak")
public class EcgBluetoothDevice extends DeviceHandler {
	// 蓝牙重连控制。
	private RetryController retryController = null;
	/**
	 * 连接状态被更改
	 */
	public static final int MSG_CONNECTION_STATE = 1001;
	/**
	 * 设备信息
	 */
	public static final int MSG_DEVICE_INFO = 1003;
	public static final int STATE_ON = 1;
	public static final int STATE_OFF = 0;
	private EcgFilter ecgFilter = new EcgFilter();
	static final int CODE_BASE = 100001;
	static final int CODE_ALT = 100002;

	/**
	 * Copied into retryController.maxRetries by every connect() call and by setMaxRetries.
	 */
	private int maxRetries = RetryController.DEFAULT_MAX_RETRIES;
	/**
	 * Acts only on MSG_DEVICE_INFO, starting a DeviceInfoTask on a new thread so the requests and
	 * the 20 ms wait run off this handler's looper thread.
	 */
	private final Handler eventHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case MSG_DEVICE_INFO:
				// 获得设备参数。
				new Thread(new DeviceInfoTask(EcgBluetoothDevice.this), "EcgBluetoothDevice  getDeviceInfo").start();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Read by DeviceInfoTask to compute how long fetching the device parameters took.
	 */
	long startTime;
	boolean measuring = false;
	private DeviceIdentity pendingDevice = null;// 连接的蓝牙

	/**
	 * Driven by retryController: onRetry makes one connection attempt, and onComplete and onCancel
	 * report the outcome to the outer handler as MSG_CONNECTION_STATE.
	 */
	RetryController.RetryListener connectListener = new RetryController.RetryListener() {

		@Override
		public void onRetry(final int count, final int max) {
			new StringBuilder("---doConnect--- count:").append(count).append(",max:").append(max).append(",mac:")
					.append(pendingDevice.address);
			// 连接蓝牙心电设备。
			final String address = pendingDevice.address;
			final int deviceType = pendingDevice.deviceType;
			bluetoothConnection.bluetoothDevice = null;
			final BluetoothConnector manager = bluetoothConnection.connectionManager;
			// Closes the previous transport before this attempt builds a new one.
			manager.close();
			// 按设备类型创建连接
			switch (deviceType) {
			// Types 1 and 3 use the classic transport and type 2 uses LE.
			case 1:
			case 3:
				manager.transport = new ClassicTransport(manager.appContext, manager);
				break;
			case 2:
				manager.transport = new LeTransport(manager.appContext, manager);
				break;
			// In this branch no new transport is assigned, so the null check below decides whether
			// connect still runs.
			default:
				manager.listener.onError(BluetoothEventListener.ErrorCode.BT_ERROR_DEVICE_UNKNOWN_TYPE);
				manager.close();
				break;
			}
			if (manager.transport != null) {
				manager.transport.connect(address);
			}
			if (EcgBluetoothDevice.this.handler != null) {
				// arg1 1 marks an attempt in progress and arg2 is max - count; for example, count
				// 1 of max 3 sends 2.
				EcgBluetoothDevice.this.handler.obtainMessage(MSG_CONNECTION_STATE, 1, max - count).sendToTarget();
			}
		}

		@Override
		public void onComplete(final boolean success) {
			// Success sends arg1 2 and schedules the device-info fetch through eventHandler;
			// failure sends arg1 3, and onCancel sends 4.
			if (success) {
				if (EcgBluetoothDevice.this.handler != null) {
					EcgBluetoothDevice.this.handler.obtainMessage(MSG_CONNECTION_STATE, 2, 0).sendToTarget();
				}
				eventHandler.sendEmptyMessage(MSG_DEVICE_INFO);
			} else {// 连接失败。
				if (EcgBluetoothDevice.this.handler != null) {
					EcgBluetoothDevice.this.handler.obtainMessage(MSG_CONNECTION_STATE, 3, 0).sendToTarget();
				}
			}
		}

		@Override
		public void onCancel() {
			if (EcgBluetoothDevice.this.handler != null) {
				EcgBluetoothDevice.this.handler.obtainMessage(MSG_CONNECTION_STATE, 4, 0).sendToTarget();
			}
		}
	};

	/**
	 * 蓝牙连接管理器。
	 */
	public BluetoothConnection bluetoothConnection;

	private EcgEventSink stateListener = new EcgEventSink() {
		@Override
		public void onEventA() {
		}

		@Override
		public void onEventB() {
		}

		@Override
		public void onEventC() {

		}

		@Override
		public void onEventD() {

		}

		@Override
		public void onEventE() {

		}

		@Override
		public void onEventF() {

		}

		@Override
		public void onEventG() {
		}

		@Override
		public void onEventH() {
		}

	};

	/**
	 * Links session events to the retry controller: a timeout or failure calls retry(), and ready
	 * calls complete(true).
	 */
	private SessionListener sessionListener = new SessionListener() {

		@Override
		public void onOpened() {

		}

		@Override
		public void onClosed() {

		}

		@Override
		public void onPaused() {

		}

		@Override
		public void onTimeout() {
			retryController.retry();
		}

		@Override
		public void onReady() {
			retryController.complete(true);
		}

		@Override
		public void onFailure() {
			retryController.retry();

		}

	};
	private HashSet seenDevices = new HashSet();

	/**
	 * Receives parsed data from bluetoothConnection, as wired in the constructor. Raw samples go
	 * into ecgFilter, filtered results and events go to bufferSink, and device metadata updates
	 * this object's fields.
	 */
	private EcgDataListener dataListener = new EcgDataListener() {

		@Override
		public void onRawData(short[] samples) {
			ecgFilter.addSamples(samples);
		}

		@Override
		public long getSampleIndex() {
			return 0;
		}

		@Override
		public void onLowBattery() {
		}

		@Override
		public void onResetData() {
			if (bufferSink != null) {
				bufferSink.onReset();
			}
		}

		@Override
		public void onRestoreDefaults() {
		}

		/**
		 * 设备配置信息
		 * 
		 * @param config
		 */
		@Override
		public void onDeviceInfo(final short[] config) {
			// A null config is ignored and leaves deviceReady as it was.
			if (config == null) {
				return;
			}
			// 配置是否成功。
			deviceReady = false;
			final AppConfig deviceInfo = DeviceInfoParser.parse(config);

			final EcgConfig ecgConfig = new EcgConfig();
			if (ecgConfig.applyConfig(config)) {
				if (ecgConfig.valid) {
					deviceReady = true;
				}
			}
			// The mode is applied to the shared ChannelMixer instance, and the parsed info is
			// posted to handler with what 1004.
			if (deviceInfo != null) {
				ChannelMixer.getInstance().setMode(deviceInfo.mode);
				EcgBluetoothDevice.class.getSimpleName();
				new StringBuilder("deviceInfo --- Collector=").append(deviceInfo.toString());
				if (handler != null) {
					handler.obtainMessage(1004, deviceInfo).sendToTarget();
				}
			}
		}

		/**
		 * 获取数据。按类型分发状态码和各导联数据。
		 * 
		 * @param channel
		 * @param data
		 */
		@Override
		public void onChannelData(int channel, short[] data) {
			// data[0] is always a status code. Channel 4 adds a filtered sample at data[1], and 5
			// adds three samples at data[1..3]. Channel 6 has the filtered sample at data[1] and
			// three samples at data[2..4]. Other channels are dropped. A shorter array throws
			// ArrayIndexOutOfBoundsException.
			switch (channel) {
			case 3:
				notifyStatusCode(data[0]);
				break;
			case 4:
				notifyStatusCode(data[0]);
				notifyFilteredSample(data[1]);
				break;
			case 5:
				notifyStatusCode(data[0]);
				notifyThreeSamples(data[1], data[2], data[3]);
				break;
			case 6:
				notifyStatusCode(data[0]);
				notifyFilteredSample(data[1]);
				notifyThreeSamples(data[2], data[3], data[4]);
				break;
			default:
				break;
			}

		}

		@Override
		public void onChannelMode(final int channelMode) {
			AppConfig.getInstance().setChannelMode(channelMode);
		}

		/***
		 * 设备版本
		 * 
		 * @param version
		 */
		@Override
		public void onVersion(final String version) {
			// DeviceInfoTask and readVersion poll this field after calling requestVersion.
			firmwareVersion = version;
		}

		@Override
		public void onEcgData(short[] samples) {
			// 滤波后保存
			final short[] data = ecgFilter.filter(samples);
			// Filtered samples are dropped when no bufferSink is attached.
			if (bufferSink != null) {
				bufferSink.onEcgData(data);
			}
		}

		@Override
		public void onStopped() {
		}

		@Override
		public void onFatalError() {
		}

		@Override
		public void onUnsupported() {
		}

		@Override
		public void onConnectionChanging() {
		}

		@Override
		public void onReconnect() {
		}

		@Override
		public void onTerminated() {
		}

		@Override
		public void onStreamStarted() {
		}

		@Override
		public void onConfigFailed() {
		}

		@Override
		public void onResumed() {
		}

		@Override
		public void onAddress() {
		}

		@Override
		public void onStartCommand() {
		}

		/**
		 * filter state read from the device.
		 */
		@Override
		public void onFilterState(final boolean filterState) {
			// readFilterState clears this field before its request and reads it back after waiting
			// 20 ms.
			filterEnabled = filterState;
		}

		@Override
		public void onSignalLost(final boolean state) {
			if (bufferSink != null) {
				bufferSink.onFlagChanged(state);
			}

		}
	};
	/**
	 * Set by onDeviceInfo; while it is true, sendPacket also enforces the minimum firmware
	 * version.
	 */
	public boolean deviceReady = false;
	private boolean stopped = false;

	/**
	 * 设备的固件版本
	 */
	public String firmwareVersion = "";

	/**
	 * 实时滤波是否开启
	 */
	private boolean filterEnabled = false;
	/**
	 * 最低支持的固件版本
	 */
	public static final String MIN_FIRMWARE_VERSION = "1.3";

	/**
	 * maxRetries is the retry limit handed to the retry controller.
	 */
	private void setMaxRetries(int maxRetries) {

		// Also updates an existing controller, so the new limit takes effect without reconnecting.
		this.maxRetries = maxRetries;
		if (retryController != null) {
			retryController.maxRetries = this.maxRetries;
		}

	}

	private void startDeviceInfoTask() {
		new Thread(new DeviceInfoTask(this), "EcgBluetoothDevice  getDeviceInfo").start();
	}

	@Override
	public String getFirmwareVersion() {
		// Returns the version held by ecgFilter, not the firmwareVersion field that onVersion
		// fills.
		return this.ecgFilter.version;
	}

	private boolean requestInfoAndConfig() {
		// requestDeviceConfig is sent only when requestDeviceInfo succeeds.
		if (bluetoothConnection.requestDeviceInfo() && bluetoothConnection.requestDeviceConfig()) {
			return true;
		}
		return false;
	}

	/**
	 * connect() relies on the retry controller being built here and on maxRetries, which defaults
	 * to 3.
	 */
	public EcgBluetoothDevice() {
		// retryController is created last, and connect() dereferences it, so every listener is
		// attached before any attempt can start.
		connectType = 100000;
		bluetoothConnection = new BluetoothConnection(EcgSdk.getInstance().context);
		bluetoothConnection.setDataListener(dataListener);
		bluetoothConnection.sessionListener = sessionListener;
		bluetoothConnection.eventSink = stateListener;
		bluetoothConnection.setValueAt(30, false);
		measuring = false;
		// 设置connectListener
		retryController = new RetryController(connectListener);
	}

	/**
	 * 初始化。
	 */
	private void init() {
		// Repeats the constructor's setup, replacing the current connection and retry controller
		// with new ones.
		bluetoothConnection = new BluetoothConnection(EcgSdk.getInstance().context);
		bluetoothConnection.setDataListener(dataListener);
		bluetoothConnection.sessionListener = sessionListener;
		bluetoothConnection.eventSink = stateListener;
		bluetoothConnection.setValueAt(30, false);
		measuring = false;
		// 设置connectListener
		retryController = new RetryController(connectListener);
	}

	@Override
	public void connect(String macAddress) {
		// Defaults to device type 1, which onRetry maps to the classic transport.
		connect(macAddress, 1);
	}

	/**
	 * 蓝牙连接。
	 * 
	 * @param mac
	 * @param deviceType
	 */
	public final void connect(final String mac, final int deviceType) {
		// A null or empty address is ignored with no callback.
		if (mac == null || mac.equals("")) {
			return;
		}
		// 创建设备，保存。
		DeviceIdentity device = new DeviceIdentity();
		device.address = mac;
		device.deviceType = deviceType;
		pendingDevice = device;
		// 连接
		retryController.maxRetries = maxRetries;
		// Only an idle controller (state 0) is started. If attempts are already running, only
		// pendingDevice and maxRetries change, and the next onRetry uses the new address.
		if (retryController.state == 0) {
			retryController.state = 1;
			retryController.retry();
		}
	}

	@Override
	public boolean isRecording() {
		// Reports the connection manager's link state.
		return bluetoothConnection.connectionManager.isConnected();
	}

	private void notifyStatusCode(int code) {
		if (bufferSink != null) {
			bufferSink.onEvent(code);
		}
	}

	private void notifyThreeSamples(short unipolarF, short unipolarL, short unipolarR) {
		if (bufferSink != null) {
			bufferSink.onAccSample(unipolarF, unipolarL, unipolarR);
		}
	}

	private void notifyFilteredSample(short unipolarV4) {
		// The result of filterSample is cast back to short before it is forwarded.
		final short value = (short) ecgFilter.filterSample(unipolarV4);
		if (bufferSink != null) {
			bufferSink.onEcgSample(value);
		}
	}

	@Override
	public void setHandler(Handler handler) {
		super.setHandler(handler);
	}

	@Override
	public boolean isConnected() {
		EcgBluetoothDevice.class.getSimpleName();
		return bluetoothConnection.isConnected();
	}

	@Override
	public boolean isStreaming() {
		return bluetoothConnection.isStreaming();
	}

	private boolean sendPacket(String packet) {
		// Checks run in order: command format, then minimum firmware (only when deviceReady is
		// true and a version is known), then payload bytes. Any failing check returns false
		// without sending.
		if (!BluetoothCommandBase.isValidCommand(packet)) {
			return false;
		}
		// 固件版本过低时不发送指令
		if (deviceReady && firmwareVersion != null && !firmwareVersion.equals("")) {
			// For example, "ECG V1.5" yields "1.5", and 1.5 >= 1.3 lets the packet through; "V1.2"
			// is rejected.
			final String suffix = parseVersionSuffix(firmwareVersion);
			final boolean result = isVersionSupported(suffix);
			if (!result) {
				return false;
			}
		}
		// getBytes() uses the platform default charset.
		final byte[] bytes = packet.getBytes();
		final boolean result = BluetoothCommandBase.isValidPayload(bytes);
		if (!result) {
			return false;
		}
		return bluetoothConnection.sendCommand((byte) 17, (byte) -1, PacketEncoder.encode((byte) 17, bytes),
				BluetoothCommandBase.defaultSendOption);
	}

	@Override
	public void stopAcquisition() {
		// Disconnects, then returns the controller to idle with a count of 0, so a later connect()
		// starts a fresh sequence (connect only starts from state 0).
		stopped = true;
		measuring = false;
		bluetoothConnection.disconnect();
		// 停止重连
		if (retryController.state != 0) {
			retryController.retryCount = 0;
			retryController.state = 0;
		}
	}

	@Override
	public void reset() {

	}

	@Override
	public void calibrate() {

	}

	@Override
	public void configure() {

	}

	@Override
	public void startAcquisition() {
		// Only resets ecgFilter, so filtering starts without carrying over state from earlier
		// samples.
		ecgFilter.reset();

	}

	@Override
	public String getSerialNumber() {
		// Returns the firmware version string as the serial number.
		return firmwareVersion;
	}

	public boolean isFilterEnabled() {
		return filterEnabled;
	}

	/**
	 * Same steps as the start of DeviceInfoTask.run: clear the version, request it, and wait 20 ms
	 * once if onVersion has not yet filled it.
	 */
	private void readVersion() {
		firmwareVersion = "";
		final boolean result = bluetoothConnection.requestVersion();
		if (result) {
			if (firmwareVersion.equals("")) {
				try {
					Thread.sleep(20L);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			EcgBluetoothDevice.class.getSimpleName();
			new StringBuilder("get version:").append(firmwareVersion);
		} else {
			EcgBluetoothDevice.class.getSimpleName();
		}
	}

	public boolean readFilterState() {
		// A true return means only that the request was sent; filterEnabled may still be the
		// cleared false if onFilterState has not run within the 20 ms.
		filterEnabled = false;
		final boolean result = bluetoothConnection.requestFilterState();
		if (result) {
			try {
				Thread.sleep(20L);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			EcgBluetoothDevice.class.getSimpleName();
			new StringBuilder("readFilterState:").append(filterEnabled);
			return true;
		} else {
			EcgBluetoothDevice.class.getSimpleName();
			return false;
		}
	}

	/**
	 * 设置实时滤波
	 */
	public void setFiltering(boolean filter) {
		if (filter) {
			boolean result = bluetoothConnection.enableFilter();
			if (result) {
				EcgBluetoothDevice.class.getSimpleName();
			}
		} else {
			final boolean result = bluetoothConnection.disableFilter();
			if (result) {
				EcgBluetoothDevice.class.getSimpleName();
			}
		}
	}

	private void syncFilterState() {
		// Does nothing when the SDK reports ready. Otherwise, after a successful read, it reads
		// again and switches device filtering so it matches EcgSdk's enabled flag.
		if (EcgSdk.getInstance().ready) {
			return;
		}
		final boolean result = readFilterState();
		if (!result) {
			return;
		}
		if (EcgSdk.getInstance().enabled) {// 读状态。
			readFilterState();
			if (!filterEnabled) {// 开启实时滤波。
				setFiltering(true);
			}
		} else {
			readFilterState();
			if (filterEnabled) {
				setFiltering(false);
			}
		}
	}

	@Override
	public void setValueAt(int mask, boolean enabled) {
		bluetoothConnection.setValueAt(mask, enabled);
	}

	@Override
	public float getValueAt(int mask) {
		return bluetoothConnection.getValueAt(mask);
	}

	public static String parseVersionSuffix(String version) {
		// Trims the input and returns the text after the last uppercase 'V'. For example, "
		// HW2V1.4 " gives "1.4", and a string without 'V' gives null.
		String str = version.trim();
		int index = str.lastIndexOf("V");
		if (index == -1) {
			return null;
		}
		return str.substring(index + 1);
	}

	public static boolean isVersionSupported(String suffix) {
		// Both sides are compared as floats against MIN_FIRMWARE_VERSION; "1.3" itself passes.
		float b = parseFloatValue(MIN_FIRMWARE_VERSION);
		float a = parseFloatValue(suffix);
		if (a >= b) {
			return true;
		} else {
			return false;
		}
	}

	private static float parseFloatValue(String str) {
		// Surrounding whitespace is removed first; non-numeric text throws NumberFormatException.
		String str1 = str.trim();
		return Float.parseFloat(str1);
	}

	private BluetoothDevice getBluetoothDevice() {
		return bluetoothConnection.bluetoothDevice;
	}

	@Override
	public String getDeviceName() {
		return bluetoothConnection.getDeviceName();
	}

	@Override
	public long getDurationMs() {
		return bluetoothConnection.getDurationMs();
	}
}
