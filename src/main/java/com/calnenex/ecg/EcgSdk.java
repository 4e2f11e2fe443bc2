/*
 * Acts as a process-wide facade over the ECG chart engine. A lazily created singleton stores
 * connection choices, audio options and filter flags, and setConnectType builds the matching
 * device and hands it to the ChartController singleton, whose device field the other helpers then
 * read. Filter setters go through refresh, which copies the flags into EcgSettings and reloads the
 * data buffer. Asset files are parsed and replayed through the shared FileDevice, Bluetooth text
 * commands must pass three checks before they are encoded, and a static, lock-guarded listener
 * list is notified in registration order.
 */
package com.calnenex.ecg;

import android.content.Context;

import com.ecgsdk.audio.AudioVersion;
import com.ecgsdk.audio.connect.AudioConnector;
import com.ecgsdk.audio.setting.AudioSet;
import com.calnenex.engine.ChannelMixer;
import com.dallatec.chart.AppConfig;
import com.dallatec.chart.ChartController;
import com.dallatec.chart.EcgDevice;
import com.dallatec.device.BluetoothConnection;
import com.dallatec.device.EcgBluetoothDevice;
import com.ecgsdk.device.AudioDevice;
import com.ecgsdk.device.FileDevice;
import com.ecgsdk.device.UsbDevice;
import com.ecgsdk.file.EcgFileParser;
import com.dallatec.record.error.RecordDataException;
import com.dallatec.record.error.RecordFormatException;
import com.dallatec.protocol.BluetoothCommandBase;
import com.velraria.ecg.parser.PacketEncoder;
import com.calnenex.file.reader.EcgFileReader;
import com.calnenex.file.reader.EcgFileSource;
import com.calnenex.file.reader.FileReplayer;
import com.calnenex.process.HeartRateAnalyzer;
import com.calnenex.data.RecordStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import test.com.TestCallEcgActivity;

public final class EcgSdk {
	public static final String SDK_VERSION = "20170421（1.2.7）";
	public static boolean debug = false;
	public Context context;

	/**
	 * One FileDevice is kept for the life of the instance: useFileDevice attaches it and
	 * loadAssetFile feeds it, so replay state is shared between the two.
	 */
	public FileDevice fileDevice = new FileDevice();

	private static EcgSdk instance;


	public String label = "";
	public long timestamp;
	/**
	 * Starts at 200000, the audio value in setConnectType. Only setConnectType changes it, and
	 * connectBluetooth reads the attached device's own connectType rather than this field.
	 */
	private int connectType = 200000;
	public boolean running = false;
	public boolean autoReconnect = true;
	// Read by EcgBluetoothDevice: once ready, the device's own filter is left as it is; until then
	// it is turned on or off to match enabled.
	public boolean ready = false;
	public boolean enabled = false;

	public boolean filterBaseline = false;

	public boolean filterHighPass = false;


	public boolean filterPowerLine = false;


	public boolean filterMuscle = false;


	public boolean filterLowPass = false;
	public TestCallEcgActivity.NotchMode notchMode = TestCallEcgActivity.NotchMode.NO;


	public byte[] deviceData;
	public String macAddress = "";
	public String deviceId = "";
	public int deviceType = 0;
	private boolean audioInputEnabled = true;
	private boolean audioOutputEnabled = true;
	private int audioMode = 0;
	/**
	 * Static, so every caller shares one list whichever instance it holds; each access below
	 * synchronizes on the list itself.
	 */
	private static final LinkedList<Listener> listeners = new LinkedList<>();

	public static EcgSdk getInstance() {
		// The instance is created on the first call, and later calls return that same object.
		if (instance == null) {
			instance = new EcgSdk();
		}
		return instance;
	}

	private void init(Context context) {
		// Keeps the application context rather than the caller's, so the singleton does not hold
		// on to a short-lived component such as an Activity.
		this.context = context.getApplicationContext();
	}

	private Context getContext() {
		return this.context;
	}

	private String getLabel() {
		return this.label;
	}

	private void setLabel(String label) {
		this.label = label;
	}

	private long getTimestamp() {
		return this.timestamp;
	}

	private void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * These helpers act on whatever device ChartController currently holds, so their results
	 * change after each setConnectType.
	 */
	private static void setDeviceOption(int option, boolean enabled) {
		ChartController.getInstance().device.setValueAt(option, enabled);
	}

	private static float getDeviceValue(int option) {
		return ChartController.getInstance().device.getValueAt(option);
	}

	private static String getDeviceName() {
		return ChartController.getInstance().device.getDeviceName();
	}

	private static long getDeviceDurationMs() {
		return ChartController.getInstance().device.getDurationMs();
	}

	public static ChartController getDeviceManager() {
		return ChartController.getInstance();
	}

	public static void setMode(int mode) {
		ChannelMixer.getInstance().setMode(mode);
	}

	/**
	 * The monitor reads the filter choices from EcgSettings: low-pass is its 25 Hz filter, muscle
	 * 35 Hz and power line 40 Hz.
	 */
	public static void refresh() {
		EcgSdk sdk = getInstance();
		EcgSettings settings = EcgSettings.getInstance();
		settings.filterLowPass = sdk.filterLowPass;
		settings.filterMuscle = sdk.filterMuscle;
		settings.filterPowerLine = sdk.filterPowerLine;
		settings.notchMode = sdk.notchMode;
		settings.filterBaseline = sdk.filterBaseline;
		// Runs only after all five fields are copied, so the buffer loads one consistent set of
		// filter choices.
		ChartController.getInstance().model.dataBuffer.loadSettings();
	}

	private String getMacAddress() {
		return this.macAddress;
	}

	private void connectBluetooth(String mac, int type) {
		// The address is stored even when it is null or empty, though nothing is connected in that
		// case.
		this.macAddress = mac;
		new StringBuilder("---connectBluetooth--- mac:").append(mac).append(",type:").append(this.deviceType);
		if ((mac != null) && (!mac.equals(""))) {
			EcgDevice device = ChartController.getInstance().device;
			// Only an attached device that reports connectType 100000 and is also an
			// EcgBluetoothDevice is asked to connect; any other device is left alone.
			switch (device.connectType) {
			case 100000:
				if ((device instanceof EcgBluetoothDevice)) {
					((EcgBluetoothDevice) device).connect(mac, type);
				}
				break;
			}
		}
	}

	private RecordStore createDataStore() {
		return new RecordStore(this.context);
	}

	private byte[] getDeviceData() {
		return this.deviceData;
	}

	private void setDeviceData(byte[] deviceData) {
		this.deviceData = deviceData;
	}

	private String getDeviceId() {
		return this.deviceId;
	}

	private void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	private void setDevice(String deviceId, int deviceType) {
		this.deviceId = deviceId;
		// useAudio passes both values to AudioDevice.setTarget, so they must be set before
		// setConnectType(200000) for them to reach the audio device.
		this.deviceType = deviceType;
	}

	private boolean isFilterBaseline() {
		return this.filterBaseline;
	}

	private void setFilterBaseline(boolean enabled) {
		this.filterBaseline = enabled;
		// Each filter setter calls refresh, so the change reaches the data buffer at once instead
		// of waiting for another setting change.
		refresh();
	}

	private static void applyConfig() throws Exception {
		int mode = AppConfig.getInstance().mode;
		// The mode is copied into ChannelMixer before the processor reset, so the reset runs under
		// the new mode.
		ChannelMixer.getInstance().setMode(mode);
		ChartController.getInstance().model.dataBuffer.reloadConfig();
	}

	private void loadAssetFile(String fileName) throws IOException, RecordFormatException, RecordDataException {
		InputStream inputStream = this.context.getAssets().open(fileName);
		byte[] data = new byte[inputStream.available()];
		inputStream.read(data);
		inputStream.close();
		FileDevice device = this.fileDevice;
		FileReplayer replayer = device.replayer;
		// The replayer is reset before the new reader is attached, and play runs last, after the
		// reader and source are in place.
		replayer.reset();
		EcgFileReader reader = new EcgFileReader();
		EcgFileSource source = new EcgFileSource();
		// Parsing and opening happen only when the source's fileName is unset or differs from the
		// requested name. In that branch the source is closed first, and fileName is recorded only
		// after parsing succeeds.
		if (source.fileName == null || !source.fileName.equals(fileName)) {
			source.close();
			source.parser = new EcgFileParser();
			source.parser.parse(data);
			source.fileName = fileName;
			source.open();
		}
		reader.source = source;
		replayer.reader = reader;
		device.play();
	}

	private static void useBluetooth() {
		ChartController.getInstance().attachDevice(new EcgBluetoothDevice());
	}

	private void useFileDevice() {
		ChartController.getInstance().attachDevice(this.fileDevice);
	}

	private static void closeDevice() throws IOException {
		ChartController.getInstance().shutdown();
	}

	private static void useUsb() {
		ChartController manager = ChartController.getInstance();
		UsbDevice usbDevice = new UsbDevice();
		// The USB device is opened before the controller attaches it and is started only
		// afterward, so it is already attached when start runs.
		usbDevice.open();
		manager.attachDevice(usbDevice);
		usbDevice.start();
	}

	private void useAudio() {
		ChartController manager = ChartController.getInstance();
		AudioDevice audioDevice = new AudioDevice();
		AudioConnector connector = audioDevice.connector;
		// Each call replaces the connector's settings with AudioSet.getDefault() and then
		// overwrites three fields with the values from setAudioOptions, so those options must be
		// set before this runs.
		connector.audioSet = AudioSet.getDefault();
		new StringBuilder("setConnect    ----    AudioSet.getDefault  def:").append(connector.audioSet == null);
		connector.audioSet.inputEnabled = this.audioInputEnabled;
		connector.audioSet.outputEnabled = this.audioOutputEnabled;
		connector.audioSet.mode = this.audioMode;
		audioDevice.setTarget(this.deviceType, this.deviceId);
		manager.attachDevice(audioDevice);
	}

	// 100000 bluetooth, 200000 audio, 400000 usb, 500000 file replay
	public final void setConnectType(int connectType) {
		// The value is stored first. An unmatched value such as 300000 is kept but attaches
		// nothing, which leaves the previous device in place.
		this.connectType = connectType;
		switch (this.connectType) {
		// USB, audio and Bluetooth each get a new device object per call, while file replay
		// reattaches the single fileDevice field.
		case 400000:
			useUsb();
			return;
		case 200000:
			useAudio();
			return;
		case 100000:
			ChartController.getInstance().attachDevice(new EcgBluetoothDevice());
			return;
		case 500000:
			useFileDevice();
			return;
		}
	}

	private void setAudioOptions(boolean inputEnabled, boolean outputEnabled, int mode) {
		// These values are only stored; they reach the connector at the next useAudio, that is,
		// the next setConnectType(200000).
		this.audioInputEnabled = inputEnabled;
		this.audioOutputEnabled = outputEnabled;
		this.audioMode = mode;
	}

	private boolean isFilterHighPass() {
		return this.filterHighPass;
	}

	private void setFilterHighPass(boolean enabled) {
		this.filterHighPass = enabled;
		refresh();
	}

	private boolean isFilterLowPass() {
		return this.filterLowPass;
	}

	public final void setFilterLowPass(boolean enabled) {
		this.filterLowPass = enabled;
		refresh();
	}

	private boolean isFilterPowerLine() {
		return this.filterPowerLine;
	}

	private void setFilterPowerLine(boolean enabled) {
		this.filterPowerLine = enabled;
		refresh();
	}

	private boolean isFilterMuscle() {
		return this.filterMuscle;
	}

	private void setFilterMuscle(boolean enabled) {
		this.filterMuscle = enabled;
		refresh();
	}

	private TestCallEcgActivity.NotchMode getNotchMode() {
		return this.notchMode;
	}

	private void setNotchMode(TestCallEcgActivity.NotchMode notchMode) {
		this.notchMode = notchMode;
		refresh();
	}

	/**
	 * Returns false unless the current device is a type-100000 BluetoothDevice and the text passes
	 * the text check, the firmware check and the length check. Only then is the packet sent.
	 */
	private static boolean sendBluetoothCommand(String text) {
		EcgDevice device = ChartController.getInstance().device;
		switch (device.connectType) {
		case 100000:
			if ((device instanceof EcgBluetoothDevice)) {
				EcgBluetoothDevice bluetoothDevice = (EcgBluetoothDevice) device;
				// Text that fails isValidCommand is rejected before any firmware state is looked
				// at.
				if (!BluetoothCommandBase.isValidCommand(text)) {
					return false;
				}
				// The firmware check runs only after a good config and with a non-empty version. A
				// version below EcgBluetoothDevice.MIN_FIRMWARE_VERSION blocks the send.
				if (bluetoothDevice.deviceReady && bluetoothDevice.firmwareVersion != null
						&& !bluetoothDevice.firmwareVersion.equals("")
						&& !EcgBluetoothDevice.isVersionSupported(
								EcgBluetoothDevice.parseVersionSuffix(bluetoothDevice.firmwareVersion))) {
					return false;
				}
				BluetoothConnection protocol = bluetoothDevice.bluetoothConnection;
				// getBytes uses the platform default charset, and it is these bytes, not the text,
				// that isValidPayload and PacketEncoder receive.
				byte[] bytes = text.getBytes();
				if (!BluetoothCommandBase.isValidPayload(bytes)) {
					return false;
				}
				// The same command byte goes to sendCommand and into PacketEncoder.encode, and the
				// method returns whatever sendCommand reports.
				return protocol.sendCommand((byte) 17, (byte) -1, PacketEncoder.encode((byte) 17, bytes),
						BluetoothCommandBase.defaultSendOption);
			}
			break;
		}
		return false;
	}

	public static void addListener(Listener listener) {
		synchronized (listeners) {
			// contains compares with equals, so a listener equal to one already registered is not
			// added a second time.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public static void removeListener(Listener listener) {
		synchronized (listeners) {
			// A listener that is not in the list is ignored.
			if (listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
	}

	private static void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	public static void notifyListeners() {
		synchronized (listeners) {
			// onEvent runs while the lock is held. Other threads that add or remove listeners wait
			// until every call finishes, and an onEvent that adds a new listener or removes one on
			// the same thread changes the list during iteration, which can make the LinkedList
			// iterator throw ConcurrentModificationException.
			for (Listener listener : listeners) {
				listener.onEvent();
			}
		}
	}

	/**
	 * Builds a multi-line version report with no trailing newline. A HeartRateAnalyzer is created
	 * only to read its version and is released right after.
	 */
	private static String getVersionInfo() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("----mhealth365-ECG-SDK-----").append("\n");
		buffer.append(SDK_VERSION).append("\n");
		buffer.append("----ecg-graphic-----").append("\n");
		buffer.append("v0-20170417").append("\n");
		buffer.append("----filter-----").append("\n");
		buffer.append(TestCallEcgActivity.ECG_getVersion()).append("\n");
		buffer.append("----ecg-acc—analyze-----").append("\n");
		buffer.append("sp:mhealth365(4.2)").append("\n");
		StringBuffer libraryBuffer = new StringBuffer();
		libraryBuffer.append("so:");
		HeartRateAnalyzer analyzer = new HeartRateAnalyzer();
		libraryBuffer.append(analyzer.getVersion());
		analyzer.release();
		buffer.append(libraryBuffer.toString());
		buffer.append("\n");
		buffer.append("-----file-----").append("\n");
		buffer.append("20161010T2101(1.0.3)").append("\n");
		buffer.append("-----audio-----").append("\n");
		// The audio line is AudioVersion.DATE followed by AudioVersion.CODE in parentheses.
		buffer.append(new StringBuilder()
				.append(AudioVersion.DATE)
				.append("(").append(AudioVersion.CODE).append(")").toString())
				.append("\n");
		buffer.append("-----bluetooth-----").append("\n");
		buffer.append("DUAL 20170331T1346(1.2)").append("\n");
		buffer.append("-----usb-----").append("\n");
		buffer.append("20150811T1116(2.0)").append("\n");
		buffer.append("-----protocol-----").append("\n");
		buffer.append("20161103(1.7.1)").append("\n");
		buffer.append("-----report-----").append("\n");
		buffer.append("20160720（1.0）");
		return buffer.toString();
	}

	/**
	 * Callback registered through addListener. onEvent takes no arguments, so a listener learns
	 * only that notifyListeners ran.
	 */
	public static abstract interface Listener {
		public abstract void onEvent();
	}
}
