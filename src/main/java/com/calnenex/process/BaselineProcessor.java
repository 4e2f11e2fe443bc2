/*
 * Each call buffers a whole multi-channel frame and runs every channel's sample through that
 * channel's own native baseline remover. Once 200 frames are buffered, the oldest one is removed
 * and returned as raw next to the current filtered frame. On call 200, for example, raw is frame 1
 * and filtered is frame 200, so raw lags by 199 calls. Because each fill is followed by a poll,
 * the buffer holds at most 200 frames.
 */
package com.calnenex.process;

import android.util.Log;

import java.util.ArrayList;

/**
 *	波形基线处理类
 *	创建实例时指定通道数，会为每个通道创建一个信号处理算法实例
 *	处理时传入一组原始波形，原始波形先进入缓冲，缓冲未满时返回null，
 *	缓冲满后返回BaselineResult，成员raw为缓冲中最早的原始波形，成员filtered为去基线后的波形
 */
public final class BaselineProcessor {


	public static final int SlowDownFactor = 200;

	ArrayList processors;
	ArrayList rawBuffer = null;
	int channelNum = 1;

	private BaselineProcessor(int channelNum){
		this.channelNum = channelNum;
		rawBuffer = new ArrayList(SlowDownFactor);
		processors = new ArrayList();
		for(int i=0;i<channelNum;i++){
			SignalProcessor p = new SignalProcessor();
			processors.add(p);
		}
	}

	private BaselineResult processBlock(short data[]){

		fillBuffer(data);
		short out[] = new short[data.length];
		for(int i=0;i<data.length;i++){
			short d = data[i];
			// Frames longer than channelNum make get throw IndexOutOfBoundsException, since only
			// channelNum processors exist.
			SignalProcessor p = (SignalProcessor)processors.get(i);
			if(p != null){
				int rawPtr[] = new int[2];
				// The native int result is cast to short, which can wrap values outside the short
				// range.
				out[i] = (short)p.deletBastline(p.nativePointer, d, rawPtr);
			}
		}

		short tmp[] = pollBuffer();
		if(tmp != null ){
			BaselineResult br = new BaselineResult();
			br.filtered = out;
			br.raw = tmp;
			return br;
		}
		return null;
	}

	private void fillBuffer(short data[]){

		rawBuffer.add(data);
		// Polling after every fill caps the size at 200, so this log fires only if frames are
		// added without a poll.
		if(rawBuffer.size() > SlowDownFactor)
			Log.e("SignalProcessorBaseline", " ---fillBuffer---  err:  ecgRawDataBuffer.size()>SlowDownFactor");
	}

	private short[] pollBuffer(){
		if(rawBuffer.size() >= SlowDownFactor){
			return (short[])rawBuffer.remove(0);
		}
		return null;
	}

	/**
	 * Releases each channel's native processor.
	 */
	private void release() {
		for(int i=0;i<processors.size();i++){
			((SignalProcessor)processors.get(i)).release();
		}
	}

}
