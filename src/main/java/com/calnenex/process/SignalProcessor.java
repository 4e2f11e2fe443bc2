package com.calnenex.process;

import android.util.Log;

/**
 * 信号处理算法（多通道信号处理算法）
 *
 */

public class SignalProcessor {
	private static boolean libraryLoaded = false;

	/**
	 * System.loadLibrary maps this name to libmhealth365.so on Android, the file named in the
	 * warning below.
	 */
	public static final String LIBRARY_NAME = "mhealth365";
	/**
	 * jni 最大支持通道
	 * 1 <= leads <= DEFAULT_CHANNELS
	 */
	public static final int DEFAULT_CHANNELS = 6;
	/**
	 * 默认使用的通道个数
	 */
	public static final int DEFAULT_LEADS = 5;

	/**
	 * 信号处理算法库版本号
	 *
	 */
	public static final String SDK_VERSION = "4.2";

	// Load the library.
	static {
		// Runs once when the class loads. On failure the class still loads, but any native method
		// call then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary(LIBRARY_NAME);
			libraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			libraryLoaded = false;
			Log.e("JNI", "WARNING: Could not load lib" + LIBRARY_NAME + ".so");
		}
	}

	/**
	 * 判断是否加载了动态库
	 */
	private static boolean isLibraryLoaded() {
		return libraryLoaded;
	}

	/**
	 * 判断是否持有Native指针
	 */
	private boolean hasNativePointer() {
		// Only positive values count as held here, while release treats any non-zero value as
		// held.
		return nativePointer > 0;
	}

	/**
	 * Ids start at 1 and follow creation order; they appear only in log lines.
	 */
	private static long instanceCounter = 0;
	private long instanceId = 0;

	/**
	 * Package-private, so only classes in this package create instances. Each instance owns one
	 * native object until release.
	 */
	SignalProcessor() {
		instanceCounter++;
		instanceId = instanceCounter;
		// Field initializers run before this body, so the "= 0" default on nativePointer does not
		// overwrite this result.
		nativePointer = createObject();
		Log.e("SignalProcessor","createObject--- pointer："+nativePointer+",id:"+instanceId);
	}

	/**
	 * Returns a Java pointer to instance in C++ memory.
	 */
	private long getNativePointer() {
		return nativePointer;
	}

	/**
	 * Java pointer to a C++ instance.
	 */
	long nativePointer = 0;

	/**
	 * Release C++ native memory allocated
	 */
	public final void release() {
		// Zeroing after deleteObject makes a second call do nothing, instead of deleting the same
		// pointer again.
		if (nativePointer != 0) {
			Log.e("SignalProcessor","recycle--- pointer："+nativePointer+",id:"+instanceId);


			deleteObject(nativePointer);
			Log.e("SignalProcessor","deleteObject--- pointer："+nativePointer+",id:"+instanceId);
			nativePointer = 0;
		}
	}

	/**
	 * Returns the name of the JNI native library.
	 */
	private static String getLibraryName() {
		return LIBRARY_NAME;
	}

	/**
	 * Create native C++ object
	 * @return java pointer（void *）
	 */
	public native long createObject();

	/**
	 * Delete native C++ object
	 */
	public native void deleteObject(long pointer);

	/**
	 * 获取算法版本号
	 */
	public native int version(long pointer);

	/**
	 * 设置心电采样率
	 * @param ecg_hz
	 */
	public native boolean  ecgHZ(long pointer, int ecg_hz);

	/**
	 * 设置加速度采样率及阈值
	 * @param acc_hz
	 */
	public native boolean  accHZ(long pointer, int acc_hz, int xThreshold, int yThreshold, int zThreshold);

	/**
	 * 	传入数据
	 * @param ecgData 输入数据
	 */
	public native boolean ecgProcessing(long pointer, int ecgData, int []o_param, int [] arr);

	/**
	 * 传入加速度数据
	 */
	public native boolean accProcessing(long pointer, int accX, int accY, int accZ,double [] o_param );

	/**
	 * 房颤检测
	 * @param f_inRawData
	 */
	public native int atrialFibrillation(long pointer, int f_inRawData, int f_inResultRawData, int pf_input_data);

	/**
	 *  去基线处理
	 * @param ecgIn 输入ecg 数据
	 * @param oData 输出数据
	 */
	public native int deletBastline(long pointer, int ecgIn, int [] oData);

	/**
	 * 运动心率
	 * @param rrIn
	 * @param qtWidthIn
	 * @param qsdetection
	 */
	public native int  motionhr(long pointer, int rrIn, int qtWidthIn, int qsdetection);

	/**
	 * 心率
	 * @param rrIn
	 * @param qtWidthIn
	 */
	public native int  newhr(long pointer, int rrIn, int qtWidthIn);

	/**
	 * 设置房颤阈值
	 * @param afth_aHigh
	 * @param afth_aLow
	 */
	public native void   atfth(long pointer, int afth_aHigh, int afth_aLow);

}
