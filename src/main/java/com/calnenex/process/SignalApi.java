package com.calnenex.process;

/**
 * 信号处理算法 
 */
public interface SignalApi extends SignalSampleSink {

	// constants
    int ECG_SAMPLE_RATE = 200;
    int DEFAULT_OFFSET = 0;
    int DEFAULT_ACC_THRESHOLD_Y = 60;
    /**
     * HeartRateAnalyzer passes DEFAULT_ACC_THRESHOLD_X, _Y and _Z as the x, y, z step thresholds,
     * which gives the 175/60/60 default.
     */
    int DEFAULT_ACC_THRESHOLD_X = 175;
    int DEFAULT_ACC_THRESHOLD_Z = 60;

    /** 设置加速度采样率 **/
    void setAccSampleRate(int rate);
    /** 设置计步阈值(默认x:175,y:60,z:60) **/
    void setAccParams(int x, int y, int z);
    /** 设置心电采样率 默认:200Hz **/
    void setEcgSampleRate(int rate);
    /** 设置导联index(默认为0) **/
    void setLeadIndex(int idx);

	/** 算法释放 **/
    void release();

    /** 获取算法版本号 **/
    int getVersion();

    /** 设置监听接口 **/
    void setListener(SignalListener listener);
}
