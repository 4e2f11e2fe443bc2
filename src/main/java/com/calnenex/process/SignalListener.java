package com.calnenex.process;

/**
 * 信号处理结果监听接口
 */
public interface SignalListener {

    /**
     * 加速度处理结果
     * @param accResult 元素 0 为运动状态
     */
    void onAccResult(double[] accResult);

    /**
     * 检测到心搏时的心电处理结果
     * @param ecgResult 元素 0 心率，1 RR 间期（采样点数），2 当前点到心搏起点的点数，3 R 波幅值，
     *                  4 QRS 宽度（采样点数），5 心搏类型，6 心律失常类型（房颤为 12）
     * @param afResult  房颤检测结果
     */
    void onBeatDetected(int[] ecgResult, int[] afResult);
}
