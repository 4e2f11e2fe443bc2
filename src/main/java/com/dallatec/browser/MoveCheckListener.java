/*
 * Pairs the level a motion check reads with the callback that receives its yes-or-no result.
 */
package com.dallatec.browser;

/**
 * Gives the motion check level the browser views use on a record's acceleration: 1 low, 2 middle,
 * 3 high, as com.alvivel.detect.Config.Level, and hears the check's result.
 */
public interface MoveCheckListener {
    int getLevel();

    /**
     * Whether the record moves in the acceleration around the second the view has centred.
     */
    void onMoveCheck(boolean moving);
}
