/*
 * Holds one ECG display channel together with a processor and a monitor built from an app
 * configuration, and passes sample arrays to each of them. The two public setters create the
 * processor and the monitor. initChannels records the channel type and builds the channel at a
 * given chart width. feedChannel silently skips when no channel exists, but feedProcessor and
 * feedMonitor need their setter to have run first.
 */
package com.dallatec.browser;

import com.dallatec.chart.AppConfig;
import com.dallatec.chart.model.EcgMonitor;
import com.dallatec.monitor.core.EcgProcessor;

public final class EcgChannelManager {

	/**
	 * 心电通道类型
	 */
	ChannelModes.EcgChannel channelType;

	EcgChannel channel;

	/**
	 * 心电处理对象
	 */
	EcgProcessor processor;

	/**
	 * 心电监测对象
	 */
	EcgMonitor monitor;

	private void feedChannel(short[] data) {
		if (this.channel == null) {
			return;
		}
		this.channel.append(data);
	}

	/**
	 * 初始化通道类型与通道对象
	 * 
	 * @param channelType 心电通道类型
	 * @param chartWidth 图形宽度
	 */
	private void initChannels(ChannelModes.EcgChannel channelType, int chartWidth) {
		this.channelType = channelType;
		this.channel = new EcgChannel(channelType, chartWidth);

		// 构造日志文本，未输出
		new StringBuilder().append("---initEcgChannels--- width:").append(chartWidth).append(",type:").append(channelType.name());
	}

	private ChannelModes.EcgChannel getChannelType() {
		return this.channelType;
	}

	private int getChannelWidth() {
		int width;

		// With no type set, the width is 0 and no lookup is made on a null type.
		if (this.channelType == null) {
			width = 0;
			return width;
		}

		// 按通道类型取宽度
		return ChannelModes.EcgChannel.widthOf(this.channelType);
	}

	private EcgChannel getChannel() {
		return this.channel;
	}

	private EcgProcessor getProcessor() {
		return this.processor;
	}

	public final void setMonitor(AppConfig monitorConfig) {
		this.monitor = new EcgMonitor(monitorConfig);
	}

	private void feedProcessor(short[] data) {
		// processor starts null, so setProcessor must run before this call.
		this.processor.process(data);
	}

	private void feedMonitor(short[] data) {
		this.monitor.onEcgData(data);
	}

	public final void setProcessor(AppConfig appConfig) {
		this.processor = new EcgProcessor(appConfig);
	}

	private void releaseProcessor() {
		// The null check lets this run safely before setProcessor has ever been called.
		if (this.processor != null) {
			this.processor.resetAlgorithm();
		}
	}

}
