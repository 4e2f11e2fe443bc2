package com.calnenex.process;

/**
 * 信号处理数据输入
 */
public interface SignalSampleSink {

    /**
     * ACC 加速度
     * @param xData  x 方向 加速度模值
     * @param yData  y 方向 加速度模值
     * @param zData  z 方向 加速度模值
     */
    void onAccSample(short xData, short yData, short zData);

    /**
     * ECG 波形数据
     * @param data   ECG 数据
     */
    void onEcgSample(short data);
}
