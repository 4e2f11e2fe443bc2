/*
 * Holds an acceleration scale factor and three sensitivity levels for motion detection. Each level
 * carries a deviation threshold, a number of buffer sets and a minimum percentage of deviating
 * samples; MotionDetector.setLevel copies these public fields into its own state.
 */
package com.alvivel.detect;

/**
 * 运动检测配置：加速度系数与灵敏度级别 {@link Level}。
 */
public interface Config {
    public static final float accScale = 0.0039F;


    enum Level {
        // 阈值 20, 3 组缓冲, 所需百分比 20
        LOW(1),
        // 阈值 15, 2 组缓冲, 所需百分比 20
        MID(2),
        // 阈值 10, 1 组缓冲, 所需百分比 15
        HIGH(3);

        /**
         * Level number 1, 2 or 3; the constructor and applySettings both switch on it to pick the
         * settings.
         */
        final int level;
        /**
         * The initial values are overwritten for every constant, since each of the three passes a
         * level that matches a case. The fields are public and non-final, so a write changes the
         * shared constant for every detector that later calls setLevel with it.
         */
        public int bufferSets = 1, thresholdValue = 10;
        public int minPercent = 60;

        Level(int level) {
            this.level = level;
            switch (level) {
                case 1:
                    thresholdValue = 20;
                    bufferSets = 3;
                    minPercent = 20;
                    break;
                case 2:
                    thresholdValue = 15;
                    bufferSets = 2;
                    minPercent = 20;
                    break;
                case 3:
                    thresholdValue = 10;
                    bufferSets = 1;
                    minPercent = 15;
                    break;
            }
        }

        private int getLevel() {
            return level;
        }

        /**
         * Writes the same values as the constructor, restoring a constant's settings after its
         * public fields have been changed.
         */
        private void applySettings() {
            switch (level) {
                case 1:
                    thresholdValue = 20;
                    bufferSets = 3;
                    minPercent = 20;
                    break;
                case 2:
                    thresholdValue = 15;
                    bufferSets = 2;
                    minPercent = 20;
                    break;
                case 3:
                    thresholdValue = 10;
                    bufferSets = 1;
                    minPercent = 15;
                    break;
            }
        }
    }
}
