package com.calnenex.process;

/**
 * 单通道信号处理算法封装
 *
 */
public final class SignalProcessorHolder  {

	/**
	 * 算法对象
	 */
	private SignalProcessor processor;

	/**
	 * 采样率（默认200）
	 */
	private int sampleRate = 200;

	/**
	 * 状态
	 */
	private int state = 0;


	/**
	 * The 200 field is only recorded. The native rate stays at whatever the native object starts
	 * with until setSampleRate runs.
	 */
	public SignalProcessorHolder() {

		state = 0;
		processor = new SignalProcessor();
	}

	private void setSampleRate(int rate) {

		sampleRate = rate;
		processor.ecgHZ(processor.nativePointer, rate);
	}

	/**
	 * 基线处理 (只支持单通道)
	 * @param ecgIn
	 * @param o_param
	 */
	private int removeBaseline(int ecgIn, int [] o_param) {

		return processor.deletBastline(processor.nativePointer, ecgIn, o_param);
	}

	/**
	 * 算法对象置空、资源释放
	 */
	public void release() {

		// Afterwards processor is null, so setSampleRate and removeBaseline throw
		// NullPointerException, and a further release does nothing.
		state = 0;
		if(processor!=null)  processor.release();

		processor = null;
	}
}
