/*
 * Builds a MID-level detector with five-sample windows, switches it to HIGH and feeds it one
 * sample.
 */
package com.alvivel.detect;

public final class DefaultDetector {

    DefaultDetector() {
        MotionDetector md = new MotionDetector(Config.Level.MID,5);

        md.setLevel(Config.Level.HIGH);

        md.addSample(1f);
    }


}
