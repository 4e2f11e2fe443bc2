/*
 * Wraps one native SignalProcessor and sends each configuration and sample call to it with the
 * cached nativeHandle. The constructor applies x/y/z acceleration thresholds of 175/60/60, an ECG
 * rate of 200 and an acceleration rate of 0. onEcgSample runs the native ECG step and then atrial
 * fibrillation detection on every sample. Only on a detected beat does it update heartRate, build
 * the fibrillation result and notify the listener. onAccSample stores the motion state. After
 * release, processor is null and both sample methods only count samples.
 */
package com.calnenex.process;

/**
 * 信号处理算法 （采样率默认：ecg-200Hz）
 *
 */
public class HeartRateAnalyzer implements SignalApi {

    public static final int DEFAULT_FILTER_ORDER = 7;
    public static final int DEFAULT_WINDOW_SIZE = 3;

    public static final int DEFAULT_SMOOTHING = 6;
    public static final int DEFAULT_ECG_RATE = 200;
    public static final int DEFAULT_ACC_RATE = 100;

    /**
     * These are held on the Java side only; the native values change only through setAfThresholds.
     */
    private int afThresholdHigh = 6;
    private int afThresholdLow = 5;

    //
    // interfaces
    //
    public SignalProcessor   processor;
    public SignalListener listener;

    //
    // DSP states
    //
    public long ecgSampleCount = 0;
    public long accSampleCount = 0;

    private int ecgSampleRate = 0;
    private float ecgPeriodMs = 0.0f;

    private int accSampleRate = 0;
    private float accPeriodMs = 0.0f;
    private int accThresholdX, accThresholdY, accThresholdZ;

    //
    // results
    //
    /** 导联 **/
    public int leadIndex = 0;
   /** 运动状态 **/
   public int accActivity = 0;


    public int heartRate = 0;
    public int lastHeartRate = 0;

	/** 心律失常类型名称数组 **/
	static final String [] ARRHYTHMIA_NAMES = new String [] {"不是联律", "单发室早",
			"室早成对", "室速", "室性二联律", "室性三联律", "单发室上早", "室上早成对", "室上速",
			"室上性二联律", "室上性三联律", "停搏", "房颤", "室颤", "心律不齐", "心动过速", "心动过缓"
	};

	/** 心律类型标签数组 **/
	static final String [] BEAT_LABELS = new String [] { "", "N", "V", "S",
			"L", "E", "T", "U"
	};


    public HeartRateAnalyzer() {
    	
    	processor = new SignalProcessor();
    	
		if(processor!=null){
			// Every native call below passes this copy, not processor.nativePointer.
			nativeHandle = processor.nativePointer;
            // accHZ sends the rate and all three thresholds together, so this call pushes the
            // thresholds with rate 0, and setAccSampleRate later resends them with the rate.
            setAccParams(DEFAULT_ACC_THRESHOLD_X, DEFAULT_ACC_THRESHOLD_Y, DEFAULT_ACC_THRESHOLD_Z);
			setEcgSampleRate(DEFAULT_ECG_RATE);
			// A rate of 0 leaves accPeriodMs and accActivity untouched and makes computeHeartRate
			// use newhr rather than motionhr.
			setAccSampleRate(0);
		}
    }

    public long nativeHandle;

    private void setAfThresholds(int aHigh, int aLow) {

        afThresholdHigh = aHigh;
        afThresholdLow = aLow;
		// There is no null check here, so a call after release throws NullPointerException.
		processor.atfth( nativeHandle, aHigh, aLow);
    }

    private int getAfThresholdHigh(){
        return  afThresholdHigh;
    }

    private int getAfThresholdLow(){
        return  afThresholdLow;
    }

    private void init() {

		if(processor!=null){
			nativeHandle = processor.nativePointer;
            setAccParams(DEFAULT_ACC_THRESHOLD_X, DEFAULT_ACC_THRESHOLD_Y, DEFAULT_ACC_THRESHOLD_Z);
			setEcgSampleRate(DEFAULT_ECG_RATE);
			setAccSampleRate(0);
		}
    }

    private void releaseProcessor() {

        if(processor!=null) {
            processor.release();
            processor = null;
        }
    }

    @Override
    public void setAccSampleRate(int rate) {

        accSampleRate = rate;
        /** 加速度计原始数据的抽样周期 */
        if (accSampleRate > 0) {
            // Example: 100 Hz gives a 10.0 ms period. Zero or negative rates keep the old period
            // but still reach accHZ.
            accPeriodMs = 1000.0f / (accSampleRate);
            accActivity = 0;
        }

        if(processor!=null) {

            processor.accHZ( nativeHandle, accSampleRate, accThresholdX, accThresholdY, accThresholdZ);
        }
    }

    @Override
    public void setAccParams(int x, int y, int z) {

        accThresholdX = x;
        accThresholdY = y;
        accThresholdZ = z;

        if(processor!=null) {

            processor.accHZ( nativeHandle, accSampleRate, accThresholdX, accThresholdY, accThresholdZ);
        }
    }

    @Override
    public void setEcgSampleRate(int rate) {

        ecgSampleRate = rate;
        /** 心电原始数据的抽样周期 */
        if (ecgSampleRate > 0) {
            // 200 Hz gives 5.0 ms. Any positive rate also clears both heart rate fields.
            ecgPeriodMs = 1000.0f / ecgSampleRate;
            heartRate = 0;
            lastHeartRate = 0;
        }

        if(processor!=null) {

            processor.ecgHZ( nativeHandle, ecgSampleRate);
        }
    }

    @Override
    public void setLeadIndex(int idx) {

        leadIndex = idx;
    }

    @Override
    public void release() {

        if(processor!=null)  processor.release();
        processor = null;
    }

    @Override
    public int getVersion() {

        int version = 0;
        if(processor!=null) {

            version = processor.version(nativeHandle);
        }
        return version;
    }

    @Override
    public void setListener(SignalListener l) {
        listener = l;
    }

    @Override
    public void onAccSample(short xData, short yData, short zData) {

       if ((processor)!=null) {
           // The native call fills six values. Only index 0, truncated to int, is kept as the
           // motion state, and the listener receives the whole array.
           double accResult[] = new double[6];
           //  原始数据 加速度处理
           processor.accProcessing( nativeHandle, xData, yData, zData, accResult);
           accActivity = (int) accResult[0];   // 运动状态
           if (listener != null) {
               listener.onAccResult(accResult);
           }
       }
       // The count rises even when processor is null, so it counts calls, not processed samples.
       accSampleCount++;
    }

    @Override
    public void onEcgSample(short ecgData) {

        if ((processor)!=null) {

       	    int hasBeat  = 0;
   	        int qrsType = 0;
      		// Indices used: [1] > 0 marks a beat, [0] is the heart rate, [5] is the beat type and
      		// [6] is the arrhythmia index, which is overwritten for fibrillation.
      		int ecgResult[] = new int[7];
    		int afInput[] = new int[3];
    		int ecgIn = ecgData;

    		// 心电数据处理，结果写入 ecgResult 和 afInput
    		processor.ecgProcessing( nativeHandle, ecgIn, ecgResult, afInput);
    		
        	/*
        	 *  房颤检测前的采样
        	 */
    	    hasBeat = ecgResult[1] > 0 ? 1 : 0;
    		// Detection runs on every sample; without a beat both inputs are 0.
    		qrsType = ecgResult[1] > 0 ? ecgResult[5] : 0;
    		int atrial = processor.atrialFibrillation( nativeHandle, ecgIn, hasBeat, qrsType);

        	if((ecgResult[1]) > 0) {

				lastHeartRate=heartRate;
				// heartRate takes ecgResult[0], and the write back leaves that slot unchanged.
				ecgResult[0]=heartRate=ecgResult[0];
                boolean isAf = false;

                int afResult[] = new int [3];

				// Example: atrial 5 gives afResult {1,5,0} and fibrillation. 2 gives {2,0,0} and
				// fibrillation. 3 gives {3,0,0} and no fibrillation. 0 or 1 leaves {0,0,0}.
				if (atrial >= 4 ) {

					afResult[0] = 1;
					afResult[1] = atrial;

					isAf=true;

				}else if ( atrial == 2) {

					afResult[0] = 2;
					isAf=true;
				}else if ( atrial == 3) {

					afResult[0] = 3;
					isAf=false;
				}

				// 12 对应 ARRHYTHMIA_NAMES 中的房颤
				if(isAf) {
					ecgResult[6]=12;
				}

				if( listener!=null ){
				// The listener receives the same arrays, so changes it makes to them are not seen
				// here.
				listener.onBeatDetected(ecgResult,afResult);
				}

			}

        }

        // Counted for every call, including after release.
        ecgSampleCount++;   // ecg 数量更新
    }

  /**
   * 
   * @param rrIn  rr 间隔
   * @param qtWidthIn  qt 间隔
   * @return 心率值
   */
    private int computeHeartRate(int rrIn, int qtWidthIn) {
    	
        // motion heart rate or new heart rate
        return (accSampleRate > 0) ? 
        		processor.motionhr( nativeHandle, rrIn, qtWidthIn, accActivity) 
        		: processor.newhr( nativeHandle, rrIn, qtWidthIn);
    }

  /**
   * 
   * @param ecgIn 此数据
   * @param outputArray 除去基线的数据
   */
    private int removeBaseline(int ecgIn, int[] outputArray) {
    	
        return processor.deletBastline( nativeHandle, ecgIn, outputArray);
    }

    private static String getArrhythmiaName(int arrhythmiaType) {

        // The assert runs only with assertions enabled. Without them, an index outside 0–16 throws
        // ArrayIndexOutOfBoundsException from the 17-entry array.
        assert (arrhythmiaType >= 0 && arrhythmiaType <= 16);
        return ARRHYTHMIA_NAMES[arrhythmiaType];
    }

    private static String getBeatLabel(int beatType) {
        // Same rule as above for the 8 labels, indices 0–7.
        assert (beatType >= 0 && beatType <= 7);
        return BEAT_LABELS[beatType];
    }
}
