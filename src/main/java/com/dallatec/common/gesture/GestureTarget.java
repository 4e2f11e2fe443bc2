/*
 * Lets a measurement read the samples a view has drawn, by pixel column, along with how the view
 * lays out its channels.
 */
package com.dallatec.common.gesture;

/**
 * A view whose drawn samples a measurement reads: channel values by the pixel column counted from
 * the view's left edge, and where the channels are drawn.
 */
public interface GestureTarget {
    /** The value under the column, or 5000 where there is none. */
    short getMeasureValue(int channel, int x);

    int getMeasureChannelsNum();

    int getmOffsetLeft();

    int getMeasureSingleChannelWidth();

    int getmOffsetY();
}
