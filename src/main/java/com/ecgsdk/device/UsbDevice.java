/*
 * Runs a USB serial link in three stages: open claims and opens the driver, run reads it on its
 * own thread, and onBytes passes the bytes through splitter and decoder. onBytes clears waveform
 * before each decode and reads it after, so onStatus marks the packet just decoded as a waveform.
 * stopAcquisition ends the thread before it closes the driver and drops claim.
 */
package com.ecgsdk.device;

import android.content.Context;

import com.calnenex.ecg.EcgSdk;
import com.calnenex.engine.ChannelMixer;
import com.dallatec.chart.AppConfig;
import com.dallatec.chart.ChartController;
import com.dallatec.chart.DeviceInfoParser;
import com.dallatec.chart.EcgDevice;
import com.dallatec.chart.model.DataBuffers;
import com.prirotix.usb.UsbClaim;
import com.prirotix.usb.UsbConnector;
import com.velraria.ecg.parser.DecoderListener;
import com.velraria.ecg.parser.PacketDecoder;
import com.velraria.ecg.parser.PacketSplitter;

import java.io.IOException;

/**
 * The ECG device on a USB serial link (connect type 400000). open opens the first serial device
 * that UsbConnector finds; start reads its bytes on a thread of its own, cuts them into packets by
 * their length byte and decodes them with PacketDecoder. Each waveform packet goes into the
 * pipeline as one frame, and a change of its lead-off state as the signal flag. The device's
 * configuration record gives AppConfig its mode, rate and layout. With no device found, open
 * leaves the link closed and start does nothing.
 */
public final class UsbDevice extends EcgDevice implements DecoderListener, Runnable {
    // Bytes asked of the link per read: one full-speed bulk packet.
    private static final int READ_SIZE = 64;
    private static final int READ_TIMEOUT_MS = 100;
    // The packet type of the device's configuration record.
    private static final int TYPE_CONFIG = 7;

    // The application's context, which the USB service is reached through.
    public Context context = EcgSdk.getInstance().context;
    // The link open device, while open.
    public UsbClaim claim;
    private final PacketDecoder decoder = new PacketDecoder();
    private final PacketSplitter splitter = new PacketSplitter();
    /**
     * Set by onStatus while a packet is decoded and cleared by onBytes before each one; used only
     * on the reading thread.
     */
    private boolean waveform;
    /**
     * The lead-off state last passed to the sink, so only changes are reported; it starts as
     * contact.
     */
    private boolean signalLost;
    private Thread thread;
    /**
     * Volatile because stopAcquisition clears it from a thread other than run's.
     */
    private volatile boolean running;
    private long startTime;

    public UsbDevice() {
        connectType = 400000;
        // decode reports waveform packets back to this device through onStatus.
        decoder.listener = this;
    }

    public void open() {
        // Null when no supported device is found; every later call then sees a closed link.
        claim = UsbConnector.findOpenDevice(context);
        if (claim != null) {
            try {
                claim.driver.open();
            } catch (IOException e) {
                e.printStackTrace();
                // A driver that fails to open leaves the link closed, as if none were found.
                claim = null;
            }
        }
    }

    /**
     * Does nothing while the link is closed or already read.
     */
    public synchronized void start() {
        if (claim != null && thread == null) {
            running = true;
            startTime = System.currentTimeMillis();
            thread = new Thread(this, "UsbDevice");
            thread.start();
        }
    }

    @Override
    public void startAcquisition() {
        start();
    }

    /**
     * Returns once the reading has ended and the link is closed; open it again to read again.
     */
    @Override
    public synchronized void stopAcquisition() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        // Closed only after join, so the reading thread never reads a driver that is already
        // closed.
        if (claim != null) {
            claim.driver.close();
            claim = null;
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[READ_SIZE];
        try {
            while (running) {
                // Each read gives however many bytes came, which onBytes appends to what splitter
                // holds.
                onBytes(buffer, claim.driver.read(buffer, READ_TIMEOUT_MS));
            }
        } catch (IOException e) {
            // The link is gone or was closed by stopAcquisition.
        } finally {
            // Also cleared when the link fails, so isStreaming turns false; thread stays set, so
            // start does nothing until stopAcquisition.
            running = false;
        }
    }

    /**
     * Bytes may split or join packets; a packet is handled once all its bytes are in.
     */
    private void onBytes(byte[] bytes, int number) {
        for (byte[] packet : splitter.split(bytes, number)) {
            // Only waveform packets report their lead-off state while they are decoded.
            waveform = false;
            short[] values = decoder.decode(packet, 0);
            DataBuffers.SampleBuffer sink = bufferSink;
            // A waveform packet goes to the sink whole as one frame; with no sink it is dropped.
            if (waveform && values != null && sink != null) {
                sink.onEcgData(values);
            } else if (packet[1] == TYPE_CONFIG && values != null) {
                configure(values);
            }
        }
    }

    /**
     * As on the Bluetooth link, the record's mode and rate go into AppConfig and the handler hears
     * of them as message 1004; its mode also numbers the channel layout. The monitor then works
     * to them.
     */
    private void configure(short[] record) {
        AppConfig config = DeviceInfoParser.parse(record);
        if (config == null) {
            return;
        }
        // Sets the layout before the buffers reload, so they rebuild for the new layout.
        config.setChannelMode(config.mode);
        ChannelMixer.getInstance().setMode(config.mode);
        try {
            ChartController.getInstance().model.dataBuffer.reloadConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (handler != null) {
            // Sent after the reload, so the handler hears of a configuration the buffers already
            // use.
            handler.obtainMessage(MSG_1004, config).sendToTarget();
        }
    }

    @Override
    public void onStatus(boolean lost) {
        waveform = true;
        DataBuffers.SampleBuffer sink = bufferSink;
        // With no sink the new state is not stored either, so it is still reported once a sink is
        // attached and the next waveform packet comes.
        if (lost != signalLost && sink != null) {
            signalLost = lost;
            sink.onFlagChanged(lost);
        }
    }

    @Override
    public boolean isConnected() {
        return claim != null;
    }

    @Override
    public boolean isStreaming() {
        return running;
    }

    @Override
    public boolean isRecording() {
        return running;
    }

    @Override
    public long getDurationMs() {
        return running ? System.currentTimeMillis() - startTime : 0L;
    }

    @Override
    public String getDeviceName() {
        // The product name the device reports; Android gives null when it has none.
        return claim == null ? "" : claim.device.getProductName();
    }

    @Override
    public String getSerialNumber() {
        return "";
    }

    @Override
    public String getFirmwareVersion() {
        return "";
    }

    // The USB device has no options.
    @Override
    public void setValueAt(int i, boolean z) {
    }

    @Override
    public float getValueAt(int i) {
        return 0;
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
}
