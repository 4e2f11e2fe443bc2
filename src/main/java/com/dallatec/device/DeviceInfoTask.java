/*
 * Runs on a worker thread that EcgBluetoothDevice starts after a successful connection. It clears
 * and re-requests the firmware version, then requests device info and config. It posts
 * MSG_DEVICE_INFO to the device's handler with arg1 1 on success or 0 on failure. On failure it
 * also stops acquisition while the link is still up.
 */
package com.dallatec.device;

final class DeviceInfoTask implements Runnable {
	final EcgBluetoothDevice device;

	DeviceInfoTask(EcgBluetoothDevice device) {
		this.device = device;
	}

	@Override
	public void run() {
		device.firmwareVersion = "";
		if (device.bluetoothConnection.requestVersion()) {
			// onVersion fills firmwareVersion; if it is still empty once the request returns, wait
			// 20 ms a single time.
			if (device.firmwareVersion.equals("")) {
				try {
					Thread.sleep(20L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			EcgBluetoothDevice.class.getSimpleName();
			new StringBuilder("get version:").append(device.firmwareVersion);
		} else {
			EcgBluetoothDevice.class.getSimpleName();
		}
		// The && means requestDeviceConfig is sent only after requestDeviceInfo succeeds.
		if ((device.bluetoothConnection.requestDeviceInfo())
				&& (device.bluetoothConnection.requestDeviceConfig())) {
			long elapsed = System.currentTimeMillis() - device.startTime;
			new StringBuilder("获得设备参数时间：").append(elapsed).append("(ms)");
			if (device.handler != null) {
				device.handler.obtainMessage(EcgBluetoothDevice.MSG_DEVICE_INFO, 1, 0).sendToTarget();
			}
		} else {
			if (device.handler != null) {
				device.handler.obtainMessage(EcgBluetoothDevice.MSG_DEVICE_INFO, 0, 0).sendToTarget();
			}
			// 获取失败时断开
			if (device.isRecording()) {
				device.stopAcquisition();
			}
		}
	}
}
